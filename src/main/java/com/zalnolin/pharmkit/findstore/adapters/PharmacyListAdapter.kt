/*
 * Turns store search results into list rows with the standard view-holder pattern. getView
 * inflates a row only when there is no recycled view to reuse, and keeps its TextViews in a
 * ViewHolder stored as the view's tag. setViewData then fills the row with the name, address,
 * distance from the activity's location, a my-pharmacy marker and today's hours. Every optional
 * view is first hidden and then shown only when its data exists, so a recycled row never keeps
 * another store's values.
 */
package com.zalnolin.pharmkit.findstore.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.zalnolin.pharmkit.R
import com.zalnolin.pharmkit.findstore.MapUtils
import com.zalnolin.pharmkit.model.PHKMyPharmacy
import com.zalnolin.pharmkit.model.PHKStoreSearchResult
import com.zalnolin.pharmkit.ui.activities.newActivities.PHKStoreLocatorActivity
import java.util.Calendar
import org.json.JSONException

/**
 * searchResults is held by reference, and positions index straight into it, so the list must not
 * change without notifying the adapter.
 */
class PharmacyListAdapter (
    private val activity: PHKStoreLocatorActivity,
    private val searchResults: ArrayList<PHKStoreSearchResult>,
    internal var listener: OnMoreBtnClick
): BaseAdapter() {

    override fun getCount(): Int {
        return searchResults.size
    }

    override fun getItem(position: Int): Any {
        return searchResults[position]
    }

    override fun getItemId(position: Int): Long {
        // The id is the row position, not the store id, so it follows list order rather than the
        // store.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var v = convertView
        val holder:ViewHolder

        // A new row is inflated against parent with attachToRoot false, and the holder goes into
        // the tag so later calls with this recycled view can skip the findViewById lookups.
        if(v == null) {
            holder = ViewHolder()
            val vi = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            v = vi.inflate(R.layout.phk_store_search_result_layout, parent, false)

            v.tag = holder
            holder.storeName    = v.findViewById(R.id.phk_store_name) as TextView
            holder.distance     = v.findViewById(R.id.phk_distance) as TextView
            holder.address      = v.findViewById(R.id.phk_address) as TextView
            holder.myPharmacy   = v.findViewById(R.id.phk_my_pharmacy) as TextView
            holder.storeHours   = v.findViewById(R.id.phk_store_hours) as TextView
            holder.pharmacyHours = v.findViewById(R.id.phk_pharmacy_hours) as TextView
            holder.postOfficeHours = v.findViewById(R.id.phk_post_office_hours) as TextView
            holder.storeHoursLabel = v.findViewById(R.id.phk_store_hours_label) as TextView
            holder.pharmacyHoursLabel = v.findViewById(R.id.phk_pharmacy_hours_label) as TextView
            holder.postOfficeHoursLabel = v.findViewById(R.id.phk_post_office_hours_label) as TextView
        }
        else
            holder = v.tag as ViewHolder

        // Any exception while binding is only printed, so the row is still returned, filled up to
        // the failing step.
        try {
            setViewData(position, holder)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return v
    }

    @Throws(JSONException::class)
    private fun setViewData(i: Int, holder: ViewHolder) {
        val result = searchResults[i]
        val name = result.name
        val address = result.address
        val id = result.storeId

        // -1.0 marks an unknown distance; any exception while computing it leaves this value,
        // which later blanks the distance text.
        var distance = -1.0
        try {
            distance = MapUtils.distance(activity.getLocation(), result.location?.latLng)
        }catch (e: Exception){}

        if(holder.storeName != null)
            holder.storeName!!.text = name
        if(holder.address != null)
            holder.address!!.text = address

        val info = result.storeInformation

        // All hours views and labels start hidden, so a recycled row from a store with hours shows
        // nothing here when this store has none.
        if(holder.pharmacyHours != null)
            holder.pharmacyHours!!.visibility = View.GONE
        if (holder.storeHours != null)
            holder.storeHours!!.visibility = View.GONE
        if (holder.postOfficeHours != null)
            holder.postOfficeHours!!.visibility = View.GONE
        if (holder.pharmacyHoursLabel != null)
            holder.pharmacyHoursLabel!!.visibility = View.GONE
        if (holder.storeHoursLabel != null)
            holder.storeHoursLabel!!.visibility = View.GONE
        if(holder.postOfficeHoursLabel != null)
            holder.postOfficeHoursLabel!!.visibility = View.GONE

        // The marker is set both ways because a recycled row may still show it from another store.
        if (id == PHKMyPharmacy.myPharmacy())
        {
            if(holder.myPharmacy != null)
                holder.myPharmacy!!.visibility = View.VISIBLE
        }
        else
        {
            if(holder.myPharmacy != null)
                holder.myPharmacy!!.visibility = View.GONE
        }

        // The value is formatted as metres: 1500 becomes "1.5 km", exactly 1000 stays "1000 m"
        // because the test is strictly greater, and 250.4 becomes "250 m". String.format uses the
        // default locale, so the decimal separator can vary.
        if (distance == -1.0)
        {
            if(holder.distance != null)
                holder.distance!!.text = ""
        }
        else if (distance > 1000)
        {
            if(holder.distance != null)
            {
                holder.distance!!.text = String.format("%.1f km", distance / 1000.0)
            }
        }
        else
        {
            if(holder.distance != null)
            {
                holder.distance!!.text = String.format("%.0f m", distance)
            }
        }

        if (info != null)
        {
            //Set today's store, pharmacy & post office hours. The hours lists start with Monday at index 0.
            val cal = Calendar.getInstance()
            // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, and this shifts it to a Monday-first
            // index: Monday (2+5)%7=0, Saturday (7+5)%7=5, Sunday (1+5)%7=6.
            val day = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7

            if(info.getStoreHours() != null)
            {
                // The hours list needs at least seven entries for this index; a missing list or a
                // short one throws, and getView catches it, leaving the later hours sections
                // hidden.
                var str = info.getStoreHours()?.hours!![day]
                if(holder.storeHours != null)
                    holder.storeHours!!.text = str
                if(holder.storeHoursLabel != null)
                    holder.storeHoursLabel!!.visibility = View.VISIBLE
                if(holder.storeHours != null)
                    holder.storeHours!!.visibility = View.VISIBLE
            }

            if (info.getPharmacyHours() != null)
            {
                var str = info.getPharmacyHours()?.hours!![day]
                if(holder.pharmacyHours != null)
                    holder.pharmacyHours!!.text = str
                if(holder.pharmacyHoursLabel != null)
                    holder.pharmacyHoursLabel!!.visibility = View.VISIBLE
                if(holder.pharmacyHours != null)
                    holder.pharmacyHours!!.visibility = View.VISIBLE
            }

            if (info.getPostOfficeHours() != null)
            {
                var str = info.getPostOfficeHours()?.hours!![day]
                if(holder.postOfficeHours != null)
                    holder.postOfficeHours!!.text = str
                if(holder.postOfficeHoursLabel != null)
                    holder.postOfficeHoursLabel!!.visibility = View.VISIBLE
                if(holder.postOfficeHours != null)
                    holder.postOfficeHours!!.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The fields are filled once when a row is inflated and are reused on every later bind of that
     * row.
     */
    inner class ViewHolder {
        var storeName           : TextView? = null
        var address             : TextView? = null
        var distance            : TextView? = null
        var myPharmacy          : TextView? = null
        var storeHours          : TextView? = null
        var pharmacyHours       : TextView? = null
        var postOfficeHours     : TextView? = null
        var storeHoursLabel     : TextView? = null
        var pharmacyHoursLabel  : TextView? = null
        var postOfficeHoursLabel: TextView? = null
    }

    /**
     * Callback for an action on a row, identified by its store id; the adapter keeps it in
     * listener.
     */
    interface OnMoreBtnClick {
        fun onMoreBtnCLick(storeId: Int)
    }
}
