/*
 * Shows one store search result as a fixed list of rows: details, hours, contact, managers and,
 * when the store lists any services, a services row. getView builds each row from scratch out of
 * the shared searchResult, mostly from its storeInformation, and every row except details starts
 * with its container collapsed. The owning activity calls onItemClick to expand or collapse a row
 * and setSearchResult to swap in a new result and redraw. From the details row the user can make
 * the store their pharmacy, which saves it through PHKMyPharmacy and sends telemetry. Depending on
 * the activity's locationsMode, the store id may instead go back to the caller through
 * reportFillPharmacy, which finishes the activity.
 */
package com.zalnolin.pharmkit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.zalnolin.fmslib.FMSApplication
import com.zalnolin.pharmkit.bll.DialogHelper
import com.zalnolin.pharmkit.findstore.MapUtils
import com.zalnolin.pharmkit.model.PHKMyPharmacy
import com.zalnolin.pharmkit.model.PHKStoreContact
import com.zalnolin.pharmkit.model.PHKStoreHours
import com.zalnolin.pharmkit.model.PHKStoreManager
import com.zalnolin.pharmkit.model.PHKStoreSearchResult
import com.zalnolin.pharmkit.model.PharmKit
import com.zalnolin.pharmkit.ui.activities.newActivities.PHKDetailsStoreLocatorActivity
import com.google.android.gms.maps.model.LatLng

import java.util.Calendar
import java.util.Locale

/**
 * Adapter for the store details screen; row content depends only on position and searchResult,
 * since getItem gives no data object.
 */
class StoreLocatorDetailsAdapter(
    private val activity: PHKDetailsStoreLocatorActivity,
    private var searchResult: PHKStoreSearchResult?
) : BaseAdapter() {

    /**
     * Row positions run 0 to 4, with rowCount 5. Services must stay the last row, because getCount
     * hides it by returning one fewer row.
     */
    companion object {
        private val rowDetails = 0
        private var rowHours = rowDetails + 1
        private var rowContact = rowHours + 1
        private var rowManager = rowContact + 1
        private var rowServices = rowManager + 1
        private var rowCount = rowServices + 1
    }

    /**
     * Returns 4 when there is no result, no store information or an empty services list, and 5
     * otherwise, so the services row at index 4 appears only when it has content.
     */
    override fun getCount(): Int {
        val sr = searchResult
        if (sr == null)
            return rowCount - 1

        val si = sr.storeInformation
        if (si == null)
            return rowCount - 1

        val services = si.services
        if (services.size == 0)
            return rowCount - 1

        return rowCount
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * convertView is ignored, so each call inflates a new row. Positions outside the five known
     * indices return null.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        if (position == rowDetails) {
            val view = inflater.inflate(R.layout.phk_store_details_layout, parent, false)

            val name = view.findViewById<TextView>(R.id.phk_store_name)
            name.text = searchResult?.name

            val distanceView = view.findViewById<TextView>(R.id.phk_distance)
            // -1.0 means the distance is unknown. It stays that way if MapUtils.distance throws,
            // and the distance text is then blanked.
            var distance = -1.0
            try {
                distance = MapUtils.distance(activity.getLocation(), searchResult?.location?.latLng)
            } catch (e: Exception) {
            }

            if (distance == -1.0) {
                distanceView.text = ""
            } else {
                // The value is treated as metres: 1500 shows as "1.5 km", and exactly 1000 shows
                // as "1000 m". String.format uses the default locale here, so the decimal
                // separator can differ by device.
                if (distance > 1000)
                    distanceView.text = String.format("%.1f km", distance / 1000.0)
                else
                    distanceView.text = String.format("%.0f m", distance)
            }

            val address = view.findViewById<TextView>(R.id.phk_address)
            address.text = searchResult?.address

            val si = searchResult?.storeInformation

            val storeHoursLayout = view.findViewById<LinearLayout>(R.id.phk_store_hours)
            val pharmacyHoursLayout = view.findViewById<LinearLayout>(R.id.phk_pharmacy_hours)
            val postOfficeHoursLayout = view.findViewById<LinearLayout>(R.id.phk_post_office_hours)
            // When there is no store information, the three today's-hours layouts keep the
            // visibility they have in the inflated layout.
            if (si != null) {
                // Index of today in a week starting on Monday
                val dayOfWeek = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7
                // Calendar.DAY_OF_WEEK counts Sunday as 1 and Saturday as 7, so Monday (2) maps to
                // (2+5)%7 = 0 and Sunday (1) maps to 6. Each hours list is indexed in this order.
                showHoursForToday(storeHoursLayout, si.getStoreHours(), dayOfWeek)
                showHoursForToday(pharmacyHoursLayout, si.getPharmacyHours(), dayOfWeek)
                showHoursForToday(postOfficeHoursLayout, si.getPostOfficeHours(), dayOfWeek)
            }

            val directions = view.findViewById<LinearLayout>(R.id.phk_directions)
            val onButtonClickListener = object : View.OnClickListener {
                override fun onClick(view: View) {
                    // With no location, the intent navigates to 0,0. Locale.US makes sure the
                    // coordinates use a dot as the decimal mark in the URI.
                    val loc = searchResult?.location?.latLng ?: LatLng(0.0, 0.0)
                    val navUri = Uri.parse(String.format(Locale.US, "google.navigation:q=%f,%f", loc.latitude, loc.longitude))
                    val navIntent = Intent(Intent.ACTION_VIEW, navUri)
                    // The package is set so that only the Google Maps app receives the navigation
                    // intent.
                    navIntent.setPackage("com.google.android.apps.maps")
                    activity.startActivity(navIntent)
                }

            }
            directions.setOnClickListener(onButtonClickListener)

            // My Pharmacy
            val myPharmacy = view.findViewById<TextView>(R.id.phk_my_pharmacy)
            // Set As My Pharmacy
            val setAsMyPharmacy = view.findViewById<LinearLayout>(R.id.phk_set_as_my_pharmacy)

            // The current store is already the saved pharmacy: show the label and hide the button.
            if (searchResult?.storeId == PHKMyPharmacy.myPharmacy()) {
                myPharmacy.setVisibility(View.VISIBLE)
                setAsMyPharmacy.setVisibility(View.GONE)
            } else {
                myPharmacy.setVisibility(View.GONE)
                setAsMyPharmacy.setVisibility(View.VISIBLE)
                // Default action: save this store, redraw so this row switches to the "my
                // pharmacy" label, then report the saved id and name as telemetry.
                setAsMyPharmacy.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        PHKMyPharmacy.setMyPharmacy(searchResult)
                        notifyDataSetChanged()

                        val preferredStoreTelemetry = PHKTelemetryItems.TelemetryStoreInformation()
                        preferredStoreTelemetry.identifier = PHKMyPharmacy.myPharmacy().toString()
                        preferredStoreTelemetry.name = PHKMyPharmacy.storeName()
                        PHKTelemetryItems.setPreferredStore(preferredStoreTelemetry)
                    }

                })

                // A null mode or "general" keeps the default label text and listener. "transfer"
                // and any other mode change the label and replace the listener below.
                val locationsMode = activity.locationsMode
                if (locationsMode != null) {
                    val label = setAsMyPharmacy.findViewById<TextView>(R.id.phk_label)
                    when (locationsMode) {
                        "transfer" -> label.setText(R.string.phk_store_details_label_transfer_to_this_pharmacy)
                        "general" -> {
                        }
                        else -> label.setText(R.string.phk_store_details_label_select_this_pharmacy)
                    }

                    if (locationsMode != "general") {
                        // This replaces the default listener, so in these modes tapping does not
                        // save the store directly. It goes through the ban check or the
                        // confirmation dialog.
                        setAsMyPharmacy.setOnClickListener(object : View.OnClickListener {

                            override fun onClick(v: View) {
                                val territory = searchResult?.storeInformation?.city?.territory
                                val territoryCode = territory?.code

                                // In "fill" mode, a territory banned for new prescriptions blocks
                                // the selection. Telemetry is recorded and the ban message is
                                // shown, and the activity stays open.
                                if (locationsMode == "fill" && PharmKit.isTerritoryBannedForNewPrescriptions(territoryCode)) {
                                    val preferredStoreTelemetry = PHKTelemetryItems.TelemetryStoreInformation()
                                    preferredStoreTelemetry.name = searchResult?.name
                                    // storeId must be non-null here, because !! throws otherwise.
                                    preferredStoreTelemetry.identifier = searchResult?.storeId!!.toString()
                                    PHKTelemetryItems.newRxAlertSelectedStore(territoryCode, preferredStoreTelemetry)

                                    PharmKit.showNewPrescriptionBanForTerritory(territoryCode)
                                } else {
                                    val title = activity.getString(R.string.phk_locator_setPreferred_title)
                                    val message = activity.getString(R.string.phk_locator_setPreferred_message)
                                    val button1 = activity.getString(R.string.phk_locator_setPreferred_button_no)
                                    // The "no" choice still returns this store to the caller but
                                    // does not save it as the user's pharmacy.
                                    val runnable1 = Runnable {
                                        reportFillPharmacy()
                                    }
                                    val button2 = activity.getString(R.string.phk_locator_setPreferred_button_yes)
                                    // The "yes" choice saves the store, reports it as preferred,
                                    // and returns it to the caller. Both choices finish the
                                    // activity.
                                    val runnable2 = Runnable {
                                        PHKMyPharmacy.setMyPharmacy(searchResult)
                                        val preferredStoreTelemetry = PHKTelemetryItems.TelemetryStoreInformation()
                                        preferredStoreTelemetry.identifier = PHKMyPharmacy.myPharmacy().toString()
                                        preferredStoreTelemetry.name = PHKMyPharmacy.storeName()
                                        PHKTelemetryItems.setPreferredStore(preferredStoreTelemetry)
                                        reportFillPharmacy()
                                    }

                                    // The first button and runnable form the "no" pair, and the
                                    // second button and runnable form the "yes" pair.
                                    DialogHelper.ShowMessageWindow(activity, title, message, button1, runnable1, button2, runnable2)
                                }
                            }
                        })

                    }
                }
            }

            return view
        } else if (position == rowHours) {
            // Builds the full weekly tables for the store, pharmacy and post office. They stay
            // hidden inside the collapsed container until onItemClick opens it.
            val view = inflater.inflate(R.layout.phk_store_hours_layout, parent, false)

            val si = searchResult?.storeInformation
            if (si != null) {
                val storeHours = view.findViewById<LinearLayout>(R.id.phk_store_hours)
                buildHoursLayout(inflater, storeHours, si.getStoreHours())

                val pharmacyHours = view.findViewById<LinearLayout>(R.id.phk_pharmacy_hours)
                buildHoursLayout(inflater, pharmacyHours, si.getPharmacyHours())

                val postOfficeHours = view.findViewById<LinearLayout>(R.id.phk_post_office_hours)
                buildHoursLayout(inflater, postOfficeHours, si.getPostOfficeHours())
            }

            // Collapsed on creation; onItemClick toggles this container together with the arrow
            // icon.
            val container = view.findViewById<LinearLayout>(R.id.phk_container)
            container.setVisibility(View.GONE)

            return view
        } else if (position == rowContact) {
            val view = inflater.inflate(R.layout.phk_store_contact_layout, parent, false)

            val container = view.findViewById<LinearLayout>(R.id.phk_container)
            container.setVisibility(View.GONE)

            val si = searchResult?.storeInformation
            if (si != null) {
                // Contacts are listed in this order: phone, email, fax. Only phone and email rows
                // can be tapped.
                for (callableContact in si.getCallableContacts()) {
                    addCallableContact(inflater, container, callableContact)
                }

                for (emailableContact in si.getEmailableContacts()) {
                    addEmailableContact(inflater, container, emailableContact)
                }

                for (faxableContact in si.getFaxableContacts()) {
                    addFaxableContact(inflater, container, faxableContact)
                }
            }
            return view
        } else if (position == rowManager) {
            val view = inflater.inflate(R.layout.phk_store_manager_layout, parent, false)

            val container = view.findViewById<LinearLayout>(R.id.phk_container)
            container.setVisibility(View.GONE)

            val si = searchResult?.storeInformation
            if (si != null) {
                // The pharmacy manager is listed before the store manager. addManager skips
                // whichever one is null.
                var manager = si.getPharmacyManager()
                addManager(inflater, container, manager)

                manager = si.getStoreManager()
                addManager(inflater, container, manager)
            }

            return view
        } else if (position == rowServices) {
            val view = inflater.inflate(R.layout.phk_store_services_layout, parent, false)
            val container = view.findViewById<LinearLayout>(R.id.phk_container)
            container.setVisibility(View.GONE)

            // getCount includes this row only when searchResult is non-null and has services, so
            // the !! holds for positions within the count.
            val si = searchResult!!.storeInformation
            if (si != null) {
                for (storeService in si.services) {
                    val serviceRow = inflater.inflate(R.layout.phk_store_services_row, container, false) as LinearLayout
                    val service = serviceRow.findViewById<TextView>(R.id.phk_service)
                    // Each service is shown by its English name after a bullet character.
                    service.text = "\u2022 " + storeService.name("en")
                    container.addView(serviceRow)
                }
            }

            return view
        }

        return null
    }

    /**
     * Returns the store id to the calling activity in the "storeId" extra with RESULT_OK and
     * closes the activity. It needs a non-null searchResult.
     */
    internal fun reportFillPharmacy() {
        val intent = Intent()
        intent.putExtra("storeId", searchResult!!.storeId)
        activity.setResult(Activity.RESULT_OK, intent)
        activity.finish()
    }

    /**
     * Adds one row per day name in phk_day_names, pairing day i with hours[i]. A missing or short
     * hours list is logged, and that day gets an empty string. For example, with 7 day names and 5
     * entries, days 5 and 6 are logged and their rows added hidden. A null storeHours hides the
     * whole section.
     */
    private fun buildHoursLayout(inflater: LayoutInflater, layout: LinearLayout, storeHours: PHKStoreHours?) {
        if (storeHours == null) {
            layout.setVisibility(View.GONE)
            return
        }

        val hours = storeHours.hours
        val day = activity.getResources().getStringArray(R.array.phk_day_names)
        val count = day.size
        for (i in 0..count - 1) {
            var hour = ""
            try {
                hour = hours!![i]
            } catch (e: Exception) {
                Log.e(FMSApplication.APP_LOG_TAG, "StoreLocatorDetailsAdapter.getView: Store " + searchResult!!.storeId!!.toString() + ": " + e.toString())
            }

            val hoursRow = inflater.inflate(R.layout.phk_store_hours_row, layout, false) as LinearLayout
            val dayView = hoursRow.findViewById<TextView>(R.id.phk_day)
            val hourView = hoursRow.findViewById<TextView>(R.id.phk_hours)
            // Empty hours hide both the day and the hours text, but the row is still added, so the
            // row count always matches the number of day names.
            if (hour.length != 0) {
                dayView.setVisibility(View.VISIBLE)
                dayView.text = day[i]
                hourView.setVisibility(View.VISIBLE)
                hourView.text = hour
            } else {
                dayView.setVisibility(View.GONE)
                hourView.setVisibility(View.GONE)
            }
            layout.addView(hoursRow)
        }
    }


    /**
     * Hides the layout first and shows it only after today's text is set. Any exception, such as
     * null hours or an index past the list's end, leaves it hidden. An empty string is still
     * shown.
     */
    private fun showHoursForToday(layout: LinearLayout, storeHours: PHKStoreHours?, index: Int) {
        try {
            layout.setVisibility(View.GONE)

            val hours = storeHours!!.hours
            val todaysHours: String = hours!![index]

            val hourView = layout.findViewById<TextView>(R.id.phk_hours)
            hourView.text = todaysHours

            layout.setVisibility(View.VISIBLE)
        } catch (e: Exception) {
        }

    }

    /**
     * Adds a phone contact row in the tint colour. Tapping it opens a dialer chooser with a tel:
     * URI taken from the view's text at click time. Failures are ignored.
     */
    private fun addCallableContact(inflater: LayoutInflater, container: LinearLayout, storeContact: PHKStoreContact) {
        val contactRow = inflater.inflate(R.layout.phk_store_contact_row, container, false) as LinearLayout

        val label = storeContact.name
        val contact = storeContact.contact

        val labelView = contactRow.findViewById<TextView>(R.id.phk_label)
        labelView.text = label

        val contactView = contactRow.findViewById<TextView>(R.id.phk_contact)
        contactView.text = contact
        contactView.setTextColor(activity.getResources().getColor(R.color.fmsTintColor))
        contactView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                try {
                    val uri = "tel:" + contactView.text.toString()
                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse(uri))
                    activity.startActivity(Intent.createChooser(intent, "Phone call"))
                } catch (e: Exception) {
                }

            }
        })

        container.addView(contactRow)
    }

    /**
     * Adds an email contact row. Tapping it sends a plain-text ACTION_SEND with the address as the
     * only EXTRA_EMAIL recipient, through a chooser.
     */
    private fun addEmailableContact(inflater: LayoutInflater, container: LinearLayout, storeContact: PHKStoreContact) {
        val contactRow = inflater.inflate(R.layout.phk_store_contact_row, container, false) as LinearLayout

        val label = storeContact.name
        val contact = storeContact.contact

        val labelView = contactRow.findViewById<TextView>(R.id.phk_label)
        labelView.text = label

        val contactView = contactRow.findViewById<TextView>(R.id.phk_contact)
        contactView.text = contact
        contactView.setTextColor(activity.getResources().getColor(R.color.fmsTintColor))
        contactView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                try {
                    val email = contactView.text.toString()
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.setType("text/plain")
                    intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
                    activity.startActivity(Intent.createChooser(intent, "Email"))
                } catch (e: Exception) {
                }

            }
        })

        container.addView(contactRow)
    }

    /**
     * Fax numbers appear as plain text, with no tint colour and no click action.
     */
    private fun addFaxableContact(inflater: LayoutInflater, container: LinearLayout, storeContact: PHKStoreContact) {
        val contactRow = inflater.inflate(R.layout.phk_store_contact_row, container, false) as LinearLayout

        val label = storeContact.name
        val contact = storeContact.contact

        val labelView = contactRow.findViewById<TextView>(R.id.phk_label)
        labelView.text = label

        val contactView = contactRow.findViewById<TextView>(R.id.phk_contact)
        contactView.text = contact

        container.addView(contactRow)
    }

    /**
     * Does nothing for a null manager, so a store with no managers leaves the container empty.
     */
    private fun addManager(inflater: LayoutInflater, container: LinearLayout, storeManager: PHKStoreManager?) {
        if (storeManager == null) {
            return
        }

        val managerRow = inflater.inflate(R.layout.phk_store_manager_row, container, false) as LinearLayout
        val title = storeManager.getTitle()
        val name = storeManager.getName()
        val titleView = managerRow.findViewById<TextView>(R.id.phk_title)
        titleView.text = title
        val nameView = managerRow.findViewById<TextView>(R.id.phk_name)
        nameView.text = name

        container.addView(managerRow)
    }

    /**
     * Replaces the result that all rows read from, and redraws so getCount and every row are
     * rebuilt.
     */
    fun setSearchResult(searchResult: PHKStoreSearchResult) {
        this.searchResult = searchResult
        notifyDataSetChanged()
    }

    /**
     * The caller passes the clicked row's view. The root must be a LinearLayout with an expand
     * button and container. Clicks on the details row are ignored.
     */
    fun onItemClick(position: Int, view: View) {
        if (position == rowHours || position == rowContact || position == rowManager
            || position == rowServices
        ) {
            val layout = view as LinearLayout
            val buttonView = layout.findViewById<ImageView>(R.id.phk_expand_button)
            val container = layout.findViewById<LinearLayout>(R.id.phk_container)

            // Open shows the down arrow and closed shows the right arrow. The new state is kept
            // only in the view, so a redraw collapses the row again.
            if (container.getVisibility() == View.GONE) {
                container.setVisibility(View.VISIBLE)
                buttonView.setImageResource(R.drawable.phk_button_down_arrow)
            } else {
                container.setVisibility(View.GONE)
                buttonView.setImageResource(R.drawable.phk_button_right_arrow)
            }
        }
    }
}
