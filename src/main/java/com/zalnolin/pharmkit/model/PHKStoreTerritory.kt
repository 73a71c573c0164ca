/*
 * Holds a territory: its code, its cities built from a JSON array of city codes, and its names by
 * language. Each new territory adds itself to a shared list, which the search and listing
 * functions use. Searching compares names without accents or case, so "zur" matches "Zürich", and
 * results are sorted the same way.
 */
package com.zalnolin.pharmkit.model

import java.text.Normalizer
import java.util.Collections
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class PHKStoreTerritory(val code: String, jsonCities: JSONArray, jsonNames: JSONObject) {
    private val cities = ArrayList<PHKStoreCity>()
    private val localizedNames = HashMap<String, String>()

    init {
        // Cities
        for (i in 0 until jsonCities.length()) {
            try {
                val code = jsonCities.getString(i)
                // Each city is given this territory, so it can refer back to the territory it is
                // in.
                val city = PHKStoreCity(this, code)
                this.cities.add(city)
            } catch (ex: Exception) {
            }
        }

        // Localized names
        val keys: Iterator<String> = jsonNames.keys()
        while (keys.hasNext()) {
            try {
                val key = keys.next()
                val name = jsonNames.getString(key)
                localizedNames[key] = name
            } catch (ex: Exception) {
            }
        }

        // This runs on every construction, so building the same code twice lists it twice.
        allTerritories.add(this)
    }

    /**
     * Returns the shared companion list, not a copy.
     */
    fun allTerritories(): ArrayList<PHKStoreTerritory> {
        return allTerritories
    }

    fun localizedNameForLanguage(languageCode: String): String {
        var localizedName = localizedNames[languageCode]
        if (null == localizedName) {
            localizedName = localizedNames["en"]
        }
        if (null == localizedName) {
            // Never returns null, so the search and sorting below always have a string.
            localizedName = String.format("NO LOCALIZED NAME FOUND FOR STORE CODE %s", code)
        }
        return localizedName
    }

    companion object {
        private val allTerritories = ArrayList<PHKStoreTerritory>()

        /**
         * Strip accents from a string.
         * @param s String to strip.
         * @return Returns stripped string.
         */
        private fun stripAccents(s: String): String {
            // NFD splits a letter such as "é" into "e" plus a combining mark, which the regex then
            // removes.
            val n = Normalizer.normalize(s, Normalizer.Form.NFD)
            val r = Regex("[\\p{InCombiningDiacriticalMarks}]")
            return n.replace(r, "")
        }

        /**
         * All territories matching an input string.
         * @return All territories matching input string.
         */
        fun territoriesMatchingSearchString(searchString: String, language: String): ArrayList<PHKStoreTerritory> {
            val ret = ArrayList<PHKStoreTerritory>()

            // An empty search string is contained in every name, so it matches all territories.
            val needle = stripAccents(searchString).lowercase(Locale.getDefault())

            for (st in allTerritories) {
                val name = stripAccents(st.localizedNameForLanguage(language)).lowercase(Locale.getDefault())
                if (name.contains(needle)) {
                    ret.add(st)
                }
            }

            // Sorting ignores accents and case, so "Évora" comes before "Faro".
            Collections.sort(ret) { obj, anotherObject -> stripAccents(obj.localizedNameForLanguage(language))
                .compareTo(stripAccents(anotherObject.localizedNameForLanguage(language)), ignoreCase = true) }

            return ret
        }

        fun allTerritoryNames(language: String): ArrayList<String> {
            val ret = ArrayList<String>()
            for (st in allTerritories) {
                ret.add(st.localizedNameForLanguage(language))
            }
            Collections.sort(ret) { obj, anotherString -> stripAccents(obj).compareTo(stripAccents(anotherString), ignoreCase = true) }
            return ret
        }
    }
}
