/*
 * Holds a manager's title and name, built either directly or from a JSON object, and writes them
 * back under the same keys.
 */
package com.zalnolin.pharmkit.model

import org.json.JSONObject

class PHKStoreManager(title: String, name: String) {

    internal var title: String = ""

    internal var name: String = ""

    init {
        this.title = title
        this.name = name
    }

    /**
     * Starts from empty strings; getString throws on a missing key, so a reply without title keeps
     * both empty, and one with a title but no name keeps only the title.
     */
    constructor(jsonObject: JSONObject) : this("", "") {
       try {
           this.title = jsonObject.getString(kTitle)
           this.name = jsonObject.getString(kName)
       } catch (exc: Exception) { }
    }

    internal fun toJSON(): JSONObject {
        var jsonObject = JSONObject()
        try {
            jsonObject.put(kTitle, title)
            jsonObject.put(kName, name)
        } catch(exc: Exception) { }

        return jsonObject
    }

    fun getTitle(): String {
        return title
    }

    fun getName(): String {
        return name
    }

    companion object {
        private val kName = "name"
        private val kTitle = "title"
    }
}
