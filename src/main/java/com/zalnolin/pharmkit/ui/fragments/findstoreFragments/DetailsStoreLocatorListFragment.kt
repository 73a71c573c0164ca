/*
 * Shows a ListView of store details whose adapter may be set before or after the view exists; row
 * taps go to the adapter's onItemClick together with the tapped row's view.
 */
package com.zalnolin.pharmkit.ui.fragments.findstoreFragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import com.zalnolin.pharmkit.StoreLocatorDetailsAdapter

/**
 * The store details list beside the map. A tapped row goes to the adapter, which expands its
 * section.
 */
class DetailsStoreLocatorListFragment : Fragment() {

    private var list: ListView? = null
    private var adapter: StoreLocatorDetailsAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        list = ListView(activity)
        list!!.adapter = adapter
        list!!.setOnItemClickListener { _, view, position, _ ->
            adapter?.onItemClick(position, view)
        }
        return list
    }

    /**
     * Throws if called before onCreateView has built the list.
     */
    fun view(): View {
        return list!!
    }

    /**
     * Keeps the adapter for onCreateView and, when the list already exists, swaps it in at once.
     */
    fun setAdapter(adapter: StoreLocatorDetailsAdapter?) {
        this.adapter = adapter
        list?.adapter = adapter
    }

    fun updateSelection(position: Int) {
        list?.setSelection(position)
    }
}
