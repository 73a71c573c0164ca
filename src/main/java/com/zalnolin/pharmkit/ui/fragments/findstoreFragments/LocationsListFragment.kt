/*
 * Shows pharmacy results in a single-choice ListView and passes each row tap to the host activity,
 * which must implement OnListItemClick. The adapter may be set before or after the view exists,
 * because both the setter and onCreateView apply it to the list. updateSelection stores the chosen
 * row in the companion's mSelectedItem, which every instance shares, then refreshes the list and
 * scrolls it once the list has been laid out.
 */
package com.zalnolin.pharmkit.ui.fragments.findstoreFragments

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ListView

import com.zalnolin.pharmkit.R
import com.zalnolin.pharmkit.findstore.adapters.PharmacyListAdapter

class LocationsListFragment : Fragment() {

    var adapter: PharmacyListAdapter? = null
        set(value) {
            field = value
            // Applies the adapter to the current ListView; while no list exists the value is only
            // stored in the field, and onCreateView applies it to the new list.
            list?.adapter = value
        }
    var listLayout: View? = null
        private set
    private var list: ListView? = null
    /**
     * Set in onAttach from the host activity and stays null if the fragment is attached without a
     * context.
     */
    internal var listener: OnListItemClick? = null
    private var mContext: Context? = null
    private val mCurCheckPosition = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        listLayout = inflater.inflate(R.layout.locations_screen_list_layout, container, false)
        mContext = activity
        // The cast fails if the inflated layout has no ListView with this id.
        list = listLayout?.findViewById<ListView>(R.id.pharmacy_list) as ListView
        list?.adapter = adapter

        // Only the row position is forwarded; the parent, view and id arguments are ignored.
        list?.setOnItemClickListener { _, _, i, _ ->
            listener?.onListItemClick(i)
        }
        list?.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE)

        return listLayout
    }

    override fun onAttach(activity: Context?) {
        super.onAttach(activity)
        try {
            // Casting to a nullable type lets a null context pass as null, while a host that lacks
            // the interface fails here and is reported by name.
            listener = activity as OnListItemClick?
        } catch (e: ClassCastException) {
            throw ClassCastException(activity!!.toString() + " must implement OnListItemClick")
        }

    }

    override fun onResume() {
        super.onResume()
        adapter?.notifyDataSetChanged()
    }

    /**
     * Must be called after onCreateView, since list!! throws while no list exists.
     */
    fun updateSelection(position: Int) {
        mSelectedItem = position
        // Posting defers the scroll until the list has a measured height; with a height of 800 the
        // row's top is placed 400 pixels down.
        list!!.post({
            adapter?.notifyDataSetChanged()

            // Scroll so the selected row sits around the middle of the list
            val height: Int = list?.getHeight() ?: 0
            list?.setSelectionFromTop(position, height / 2)

        })
    }

    interface OnListItemClick {
        fun onListItemClick(pos: Int)
    }

    companion object {
        /**
         * Kept in the companion, so the value outlives any single fragment instance and is shared
         * by all of them.
         */
        var mSelectedItem = -1
    }
}
