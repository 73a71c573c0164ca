/*
 * Every city constructed registers itself in a shared companion list, which the two lookups scan:
 * a prefix search that ignores case and accents, returning matches sorted by name, and an exact
 * match on name plus territory code.
 */
package com.zalnolin.pharmkit.model

import java.text.Normalizer
import java.util.Collections

class PHKStoreCity(val territory: PHKStoreTerritory, val name: String) {
    init {
        allCities.add(this)
    }

    companion object {
        private val allCities: ArrayList<PHKStoreCity> = ArrayList()

        /**
         * NFD splits accented letters into base letter plus combining mark, then the regex drops
         * the marks, so "Montréal" becomes "Montreal".
         */
        private fun stripAccents(s: String) : String {
            var input = s
            input = java.text.Normalizer.normalize(input, Normalizer.Form.NFD)
            input = input.replace("[\\p{InCombiningDiacriticalMarks}]".toRegex(), "")
            return input
        }

        fun citiesMatchingSearchString(searchString: String) : ArrayList<PHKStoreCity> {
            val matches = ArrayList<PHKStoreCity>()

            val ss = stripAccents(searchString).toLowerCase()
            for (city in allCities) {
                val n = stripAccents(city.name.toLowerCase())
                // Prefix match: "mont" matches "Montréal"; an empty search string matches every
                // city.
                if(n.startsWith(ss)) {
                    matches.add(city)
                }
            }

            Collections.sort(matches, Comparator<PHKStoreCity> { city1, city2 ->
                val n1 = stripAccents(city1.name)
                val n2 = stripAccents(city2.name)
                n1.compareTo(n2, true)
            })

            return matches
        }

        fun cityForNameAndTerritoryCode(name: String, territoryCode: String): PHKStoreCity? {
            for (city in allCities) {
                if (city.name.equals(name) && city.territory.code.equals(territoryCode)) {
                    return city
                }
            }
            return null
        }

    }


}
