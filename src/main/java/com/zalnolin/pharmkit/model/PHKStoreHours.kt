/*
 * Holds a named list of opening-hour strings and converts it to and from a JSON object with keys
 * name and hours.
 */
package com.zalnolin.pharmkit.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * Named list of opening hours for a store/pharmacy
 */
class PHKStoreHours {
    // Members
    var name: String? = null
        private set

    var hours: ArrayList<String>? = null
        private set

    constructor(obj: JSONObject) {
        // Set before parsing so a failed read still leaves an empty list, never null; hours read
        // before an error are kept.
        this.hours = ArrayList<String>()
        try {
            this.name = obj.getString(kName)
            val tAry = obj.getJSONArray(kHours)
            val n = tAry.length()
            for (j in 0..n-1) {
                val tStr = tAry.getString(j)
                this.hours!!.add(tStr)
            }
        } catch (e: Exception) {
        }

    }

    constructor(name: String, hours: ArrayList<String>)
    {
        this.name = name
        this.hours = hours
    }

    fun toJSON(): JSONObject {
        val o = JSONObject()
        try {
            o.put(kName, name)
            val ary = JSONArray()
            // hours is non-null from either constructor, so the !! here does not fail.
            for (s in hours!!) {
                ary.put(s)
            }
            o.put(kHours, ary)
        } catch (e: Exception) {
        }
        return o
    }

    companion object {
        private var kName = "name"
        private var kHours = "hours"
    }
}
