/*
 * Loads the store territory and city list from the server on a background thread and records when
 * that has succeeded. fetchStoreLocations returns at once; the worker thread checks connectivity,
 * runs the request, and constructs a PHKStoreTerritory for each territory code in the reply's
 * locations object. hasStoreLocations is set only after every territory is built, so a failed,
 * offline or unsuccessful fetch leaves it false and the next call tries again.
 */
package com.zalnolin.pharmkit.model

import com.zalnolin.fmslib.FMSApplication
import com.zalnolin.fmslib.net.OkhttpClientServerFactory
import com.zalnolin.pharmkit.network.RequestManager
import com.squareup.okhttp.OkHttpClient
import org.json.JSONObject

object PHKStoreLocations {
    private var hasStoreLocations: Boolean = false

    fun fetchStoreLocations(): Unit {
        if (!hasStoreLocations) {

            val thread = Thread(Runnable {
                val context = FMSApplication.appContext()

                if (OkhttpClientServerFactory.isOnline(context)) {
                    val call = RequestManager.getStoreLocations()
                    var client = OkHttpClient()

                    try {
                        // execute blocks only the worker thread; any network or JSON error lands
                        // in the catch, which prints it and leaves the flag false.
                        val response = client.newCall(call).execute()
                        if (response.isSuccessful) {
                            if (response.body() != null && response.body()?.contentLength() != 0L) {
                                val response_string = response?.body()?.string()
                                val json_response = JSONObject(response_string)
                                if (json_response.getBoolean("success")) {
                                    val jsonLocations = json_response.getJSONObject("locations")

                                    if (jsonLocations != null) {
                                        val jsonKeys = jsonLocations.keys()
                                        // Each key is a territory code; constructing the territory registers it
                                        while (jsonKeys.hasNext()) {
                                            val territoryCode = jsonKeys.next()
                                            // Each territory value must hold a cities array and a
                                            // name object; a missing one throws, which stops the
                                            // remaining territories and leaves the flag unset.
                                            val jsonTerritory = jsonLocations.getJSONObject(territoryCode)
                                            val jsonCities = jsonTerritory.getJSONArray("cities")
                                            val jsonTerritoryNames = jsonTerritory.getJSONObject("name")

                                            PHKStoreTerritory(territoryCode, jsonCities, jsonTerritoryNames)
                                        }
                                        hasStoreLocations = true
                                    }
                                }
                            }
                        }
                        // string() closes the body it reads; an unsuccessful or empty reply's body is closed here.
                        response.body()?.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
            thread.start()
        }
    }
}
