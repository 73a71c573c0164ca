/*
 * Holds one store found by a search, built from a JSON object or from its separate values, and
 * turns it back into JSON under the same keys. The companion keeps one shared list of results that
 * callers fill through the list they get back, and it finds a result by store id with a linear
 * scan. The JSON constructor and toJSON() both swallow any exception, so a failed step leaves the
 * object partly filled.
 */
package com.zalnolin.pharmkit.model

import org.json.JSONObject

class PHKStoreSearchResult {
    var storeId: String? = null
        private set
    var name: String? = null
        private set
    var address: String? = null
        private set
    var phone: String? = null
        private set
    var location: PHKLocation? = null
        private set
    var storeInformation: PHKStoreInformation? = null

    constructor(jsonObject: JSONObject) {
        // Fields are set in order, so a failure stops all later ones: a missing store id leaves
        // every field null, and a missing or non-numeric location leaves location and
        // storeInformation null.
        try {
            this.storeId = jsonObject.getString(kStoreId)
            // optString gives an empty string, not null, when the key is missing.
            this.name = jsonObject.optString(kDescription)
            this.address = jsonObject.optString(kAddress)
            this.phone = jsonObject.optString(kPhone)
            val lat = jsonObject.getJSONObject(kLocation).getDouble(kLat)
            val lng = jsonObject.getJSONObject(kLocation).getDouble(kLng)
            this.location = PHKLocation(lat, lng)
            // Store information is optional; the location before it is required.
            if (jsonObject.has(kStoreInformation)) {
                val si = jsonObject.getJSONObject(kStoreInformation)
                this.storeInformation = PHKStoreInformation(si)
            }
        } catch (ex: Exception) {
        }
    }

    constructor(
        storeId: String?,
        name: String,
        address: String,
        phone: String,
        location: PHKLocation,
        storeInformation: PHKStoreInformation?
    ) {
        this.storeId = storeId
        this.name = name
        this.address = address
        this.phone = phone
        this.location = location
        this.storeInformation = storeInformation
    }

    fun toJSON(): JSONObject {
        val json = JSONObject()
        try {
            // A null value is removed by put rather than stored, so a null store id or name leaves
            // that key out.
            json.put(kStoreId, this.storeId)
            json.put(kDescription, this.name)
            json.put(kAddress, this.address)
            json.put(kPhone, this.phone)
            val locationJSON = JSONObject()
            // A null location makes the !! throw; the catch then returns the JSON without location
            // or store information.
            locationJSON.put(kLat, this.location!!.latLng.latitude)
            locationJSON.put(kLng, this.location!!.latLng.longitude)
            json.put(kLocation, locationJSON)
            if (this.storeInformation != null) {
                val siJSON = this.storeInformation!!.toJSON()
                json.put(kStoreInformation, siJSON)
            }
        } catch (ex: Exception) {
        }
        return json
    }

    companion object {
        private var kStoreId: String
        private var kDescription: String
        private var kAddress = "address"
        private var kPhone: String
        private var kLocation: String
        private var kLat: String
        private var kLng = "lng"
        private var kStoreInformation: String

        init {
            kStoreId = "store-id"
            kDescription = "description"
            kAddress = "address"
            kPhone = "phone"
            kLocation = "location"
            kLat = "lat"
            kLng = "lng"
            kStoreInformation = "store-information"
        }

        /**
         * Shared by every caller; nothing in this class adds to it.
         */
        private val allStoreSearchResults = ArrayList<PHKStoreSearchResult>()

        fun allStoreSearchResults(): ArrayList<PHKStoreSearchResult> {
            return allStoreSearchResults
        }

        /**
         * Returns the first match, so a duplicate id hides later entries; a null id matches a
         * result whose id is null.
         */
        fun storeSearchResultWithId(storeId: String?): PHKStoreSearchResult? {
            for (hit in allStoreSearchResults) {
                if (hit.storeId == storeId) {
                    return hit
                }
            }
            return null
        }
    }
}
