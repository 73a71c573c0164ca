/*
 * Models one store's details parsed from a JSON reply: address, city, managers, contacts, opening
 * hours and service codes. The JSONObject constructor fills the fields only when the reply's
 * success flag is true, and it parses most sections in their own try, so one bad section leaves
 * the others filled. toJSON writes the same keys back with success set to true, so its result can
 * be fed to the constructor again. The query methods filter the parsed lists: contacts by kind,
 * and hours and managers by a case-insensitive substring of their name or title.
 */
package com.zalnolin.pharmkit.model

import org.json.JSONArray
import org.json.JSONObject

class PHKStoreInformation {
    internal var displayContact: PHKStoreContact? = null
    internal var displayTelephone: String? = null

    var street1: String? = null

    var street2: String? = null

    var city: PHKStoreCity? = null

    internal var location: PHKLocation? = null

    val contacts = ArrayList<PHKStoreContact>()

    val hours = ArrayList<PHKStoreHours>()

    val managers = ArrayList<PHKStoreManager>()

    val services = ArrayList<PHKStoreService>()

    constructor(jsonObject: JSONObject) {
        try {
            // getBoolean throws when success is missing or not a boolean; the outer catch then
            // leaves every field at its default.
            if (jsonObject.getBoolean(kSuccess)) {

                try {
                    val addressDict: JSONObject = jsonObject.getJSONObject(kAddress)
                    // optString returns a string rather than null for an absent key, so street1
                    // and street2 are non-null whenever the address object exists.
                    this.street1 = addressDict.optString(kStreet1)
                    this.street2 = addressDict.optString(kStreet2)

                    this.city = PHKStoreCity
                        .cityForNameAndTerritoryCode(addressDict.optString(kCity),
                            addressDict.optString(kTerritoryCode))
                } catch (exc: Exception) {}

                try {
                    val managersArray = jsonObject.getJSONArray(kManagers)
                    for (index in 0 until managersArray.length()) {
                        val managerDict = managersArray.getJSONObject(index)
                        managers.add(PHKStoreManager(managerDict))
                    }
                } catch (exc: Exception) {
                }

                try {
                    val contactsArray = jsonObject.getJSONArray(kContacts)
                    for (index in 0 until contactsArray.length()) {
                        val contactDict = contactsArray.getJSONObject(index)
                        contacts.add(PHKStoreContact(contactDict))
                    }
                } catch (exc: Exception) {}

                try {
                    val hoursArray = jsonObject.getJSONArray(kHours)
                    for (index in 0 until hoursArray.length()) {
                        val hoursDict = hoursArray.getJSONObject(index)
                        hours.add(PHKStoreHours(hoursDict))
                    }
                } catch (exc: Exception) {}

                // Unlike the sections above, services has no try of its own: a missing services
                // array throws to the outer catch, which leaves services empty while the sections
                // already parsed keep their data.
                val servicesArray = jsonObject.getJSONArray(kServices)
                for (index in 0..servicesArray.length() - 1) {
                    val serviceStr = servicesArray.getString(index)
                    val service = PHKStoreService.storeServiceWithCode(serviceStr)

                    // Unknown service codes are skipped
                    if (service != null) {
                        services.add(service)
                    }
                }
            }
        } catch (exc: Exception) {}
    }

    /**
     * Empty lists are still written as empty arrays, and the address object is written even when
     * all its fields are null.
     */
    fun toJSON(): JSONObject {

        var jsonObject = JSONObject()

        try {
            val addressObject = JSONObject()
            if (this.street1 != null) {
                addressObject.put(kStreet1, this.street1)
            }

            if (this.street2 != null) {
                addressObject.put(kStreet2, this.street2)
            }

            if (this.city != null) {
                addressObject.put(kCity, this.city?.name)
                addressObject.put(kTerritoryCode, this.city?.territory?.code)
            }

            jsonObject.put(kAddress, addressObject)

            val managersArray = JSONArray()
            for (manager in this.managers) {
                managersArray.put(manager.toJSON())
            }

            jsonObject.put(kManagers, managersArray)

            val contactsArray = JSONArray()
            for (contact in this.contacts) {
                contactsArray.put(contact.toJSON())
            }

            jsonObject.put(kContacts, contactsArray)

            val hoursArray = JSONArray()
            for (hours in this.hours) {
                hoursArray.put(hours.toJSON())
            }

            jsonObject.put(kHours, hoursArray)

            val servicesArray = JSONArray()
            for (service in this.services) {
                servicesArray.put(service.code)
            }

            jsonObject.put(kServices, servicesArray)

            // success is set last so that the output passes the constructor's success check.
            jsonObject.put(kSuccess, true)
        } catch (exc: Exception) {
        }

        return jsonObject
    }

    /**
     * Builds a new list on each call, so changing the result does not alter contacts; kind must
     * equal phone exactly, case included.
     */
    fun getCallableContacts(): ArrayList<PHKStoreContact> {
        val contacts = ArrayList<PHKStoreContact>()

        for (contact in this.contacts) {
            if (contact.kind == "phone") contacts.add(contact)
        }

        return contacts
    }

    fun getFaxableContacts(): ArrayList<PHKStoreContact> {
        val contacts = ArrayList<PHKStoreContact>()
        // A fax contact whose name is null throws here, since name is unwrapped with !!; the store
        // check ignores case, so a name like Store Fax is left out.
        for (contact in this.contacts) {
            // Store fax lines are excluded
            if (contact.kind == "fax" && !contact.name!!.contains("store", true)) contacts.add(contact)
        }
        return contacts
    }

    fun getEmailableContacts(): ArrayList<PHKStoreContact> {
        val contacts = ArrayList<PHKStoreContact>()
        for (contact in this.contacts) {
            if (contact.kind == "email") contacts.add(contact)
        }

        return contacts
    }

    fun getStoreHours(): PHKStoreHours? {
        return this.hoursWithTitleLikeString("store")
    }

    fun getPharmacyHours(): PHKStoreHours? {
        return this.hoursWithTitleLikeString("pharmacy")
    }

    // The first hours entry that is neither the store nor the pharmacy hours
    fun getPostOfficeHours(): PHKStoreHours? {
        // Entries are compared by reference, and both lookups run again for each entry; with hours
        // [Store, Pharmacy, Post Office] the third is returned, and when nothing matches store or
        // pharmacy the first entry is returned.
        for (hours in this.hours) {
            if (hours !== getStoreHours() && hours !== getPharmacyHours()) return hours
        }

        return null
    }

    fun getPharmacyManager(): PHKStoreManager? {
        return this.managerWithTitleLikeString("pharmacy")
    }

    fun getStoreManager(): PHKStoreManager? {
        return this.managerWithTitleLikeString("store")
    }

    fun getDisplayContact(): PHKStoreContact? {
        return null
    }

    fun getDisplayTelephone(): String? {
        return null
    }

    /**
     * Returns the first entry in list order whose name contains title, ignoring case: Pharmacy
     * Hours lowercases to pharmacy hours and matches pharmacy. An entry with a null name reached
     * before a match throws, since the name is unwrapped with !!.
     */
    private fun hoursWithTitleLikeString(title: String): PHKStoreHours? {
        val titleLowercase = title.toLowerCase()
        val titleUppercase = title.toUpperCase()

        for (hours in this.hours) {

            if (hours.name?.toLowerCase()!!.contains(titleLowercase) ||
                hours.name?.toUpperCase()!!.contains(titleUppercase)
            ) {
                return hours
            }
        }

        return null
    }

    /**
     * Applies the same first-match rule to manager titles; title is a non-null String, so no
     * unwrap is needed.
     */
    private fun managerWithTitleLikeString(title: String): PHKStoreManager? {
        val titleLowercase = title.toLowerCase()
        val titleUppercase = title.toUpperCase()
        for (manager in this.managers) {

            if (manager.title.toLowerCase().contains(titleLowercase) ||
                manager.title.toUpperCase().contains(titleUppercase)
            ) {
                return manager
            }
        }

        return null
    }

    companion object {
        /**
         * The constructor and toJSON share these keys, so both read and write the same JSON
         * layout.
         */
        private val kSuccess = "success"

        private val kManagers = "managers"
        private val kContacts = "contacts"
        private val kHours = "hours"
        private val kServices = "services"

        private val kAddress = "address"

        private val kStreet1 = "street1"
        private val kStreet2 = "street2"

        private val kCity = "city"

        private val kTerritoryCode = "territoryCode"
    }
}
