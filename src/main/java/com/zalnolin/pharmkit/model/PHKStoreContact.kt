/*
 * Holds a store contact's name, contact value and kind, settable only through a constructor, and
 * converts to and from JSON objects using the same three keys.
 */
package com.zalnolin.pharmkit.model

import org.json.JSONObject

/**
 * Contact info for a store/pharmacy
 */
class PHKStoreContact {
    // Members
    var name: String? = null
        private set
    var contact: String? = null
        private set
    var kind: String? = null
        private set

    constructor(name: String, contact: String, kind: String) {
        this.name = name
        this.contact = contact
        this.kind = kind
    }

    /**
     * If a key is missing, getString throws and the remaining fields stay null; earlier fields
     * keep what was read.
     */
    constructor(obj: JSONObject) {
        try {
            this.name = obj.getString(kName)
            this.contact = obj.getString(kContact)
            this.kind = obj.getString(kKind)
        } catch (e: Exception) {
        }
    }

    internal fun toJSON(): JSONObject {
        val o = JSONObject()
        try {
            o.put(kName, name)
            o.put(kContact, contact)
            o.put(kKind, kind)
        } catch (e: Exception) {
        }
        return o
    }

    companion object {
        private var kName = "name"
        private var kContact = "contact"
        private var kKind = "kind"
    }
}
