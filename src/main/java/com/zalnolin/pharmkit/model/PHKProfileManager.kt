/*
 * Keeps the app's single list of profiles in memory and mirrors it to profiles.json in the app's
 * files directory. The first read of instance builds the manager, and its init loads any existing
 * file into the list. addProfile and deleteProfileAtIndex change the list and then rewrite the
 * whole file through save, while reads use only the list.
 */
package com.zalnolin.pharmkit.model

import com.zalnolin.fmslib.FMSApplication
import com.zalnolin.fmslib.FMSFile
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps a list of profiles.
 *
 * Profiles are saved to a JSON file.
 */
class PHKProfileManager private constructor() {

    /**
     * Insertion order; the indexes taken by profileAtIndex and deleteProfileAtIndex are positions
     * in this list.
     */
    internal var profiles = ArrayList<PHKProfile>()

    init {
        val f = jsonFile
        if (f.exists()) {
            val s = FMSFile.stringFromFile(f)
            try {
                val obj = JSONObject(s)
                val pl = obj.getJSONArray("profiles")
                val n = pl.length()
                for (i in 0..(n-1)) {
                    val o = pl.getJSONObject(i)
                    val firstName = o.getString("firstName")
                    val lastName = o.getString("lastName")
                    val dob = o.getString("dob")
                    val phone = o.getString("phone")
                    val prof = PHKProfile(firstName,lastName,dob,phone)
                    profiles.add(prof)
                }
            }
            catch (e: Exception) {
                // A corrupt file leaves the profiles read so far
            }

        }
    }

    companion object {
        private var _instance: PHKProfileManager? = null

        val instance: PHKProfileManager
            get() {
                // Created on first access, which is also when the file is read.
                if (_instance == null) {
                    _instance = PHKProfileManager()
                }

                return _instance ?: throw AssertionError("Set to null by another thread")
            }
    }

    // MARK - Helpers

    private val jsonFile: File
        get() {
            val ctx = FMSApplication.appContext()
            return File(ctx.filesDir, "profiles.json")
        }

    fun getProfileCount(): Int {
        return profiles.size
    }

    private fun save() {
        try {
            val f = jsonFile
            if (f.exists()) {
                f.delete()
            }
            val a = JSONArray()
            // Each profile is written with the same four keys init reads back, so a saved file
            // reloads unchanged.
            for (i in 0..profiles.size - 1) {
                val profile = profiles.get(i)
                val prof = JSONObject()
                prof.put("firstName", profile.firstName)
                prof.put("lastName", profile.lastName)
                prof.put("dob", profile.dob)
                prof.put("phone", profile.phone)
                a.put(prof)
            }
            val obj = JSONObject()
            obj.put("profiles", a)
            val s = obj.toString()
            FMSFile.saveStringToFile(f, s)
        }
        catch(e: java.lang.Exception) {
        }
    }

    // Methods

    fun addProfile(profile: PHKProfile) {
        var isDup = false
        for (p in profiles) {
            // Uses PHKProfile's field-by-field equals, so a profile matching an existing one on
            // all four fields is ignored and nothing is saved.
            if (p.equals(profile)) {
                isDup = true
                break
            }
        }
        if (!isDup) {
            profiles.add(profile)
            save()
        }
    }

    fun profileAtIndex(idx: Int): PHKProfile? {
        if (idx >= profiles.size) {
            return null
        }
        return profiles.get(idx)
    }

    fun deleteProfileAtIndex(idx: Int) {
        // An index at or past the count leaves list and file untouched; otherwise later profiles
        // shift down one place.
        if (idx >= profiles.size) {
            return
        }
        profiles.removeAt(idx)
        save()
    }


}
