/*
 * Holds one store service: its code plus a map from language code to display name, filled from
 * every key of a JSON object. name() picks a name by language with fallbacks, and toJSON() writes
 * the map back out. The companion keeps a shared list of services that the constructor does not
 * add to, with a lookup by code.
 */
package com.zalnolin.pharmkit.model

import org.json.JSONObject

class PHKStoreService(code: String, jsonObject: JSONObject) {
    internal var code: String = code
    internal var names = HashMap<String, String>()

    init {
        val keys = jsonObject.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // optString stores each value in string form, so any value type is kept as text.
            val value = jsonObject.optString(key)
            names[key] = value
        }
    }

    fun toJSON(): JSONObject {
        val json = JSONObject()
        try {
            val keys = names.keys
            for (key in keys) {
                json.put(key, names[key])
            }
        } catch (ex: Exception) {
        }
        return json
    }

    /**
     * Return locale-specific name, default to English, then to the service code.
     * @param language Language
     * @return Service name.
     */
    fun name(language: String): String {
        // For example, with names {"en": "Delivery"}, asking for "fr" returns "Delivery", and with
        // an empty map it returns the code.
        val localizedName = names[language]
            ?: return names["en"] ?: this.code
        return localizedName
    }

    companion object {
        private val allStoreServices = ArrayList<PHKStoreService>()

        fun allStoreServices(): ArrayList<PHKStoreService> {
            return allStoreServices
        }

        /**
         * Linear scan; the first service with an equal code wins.
         */
        fun storeServiceWithCode(code: String): PHKStoreService? {
            for (service in allStoreServices) {
                if (service.code == code) {
                    return service
                }
            }
            return null
        }

    }
}
