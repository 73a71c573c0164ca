package com.zalnolin.pharmkit.model

import com.zalnolin.fmslib.FMSApplication
import com.zalnolin.fmslib.FMSFile
import org.json.JSONObject
import java.io.File

/**
 * Maps store ids to the pharmacy numbers the prescription services expect. The home screen saves
 * the server's mappings to file() and calls update(); with mappings off, ids pass unchanged.
 */
object PHKPharmacyMapping {
    private var enabled = false
    private var mappings = JSONObject()

    @JvmStatic
    fun enable() {
        enabled = true
        update()
    }

    @JvmStatic
    fun file(): File {
        return File(FMSApplication.appContext().filesDir, "pharmacy_mappings.json")
    }

    /**
     * Reloads the saved mappings, {"store-id": "pharmacy number", ...}; a missing or broken file
     * leaves none.
     */
    @JvmStatic
    fun update() {
        mappings = try {
            JSONObject(FMSFile.stringFromFile(file()))
        } catch (ex: Exception) {
            JSONObject()
        }
    }

    /**
     * @return the mapped pharmacy number, null for an unmapped store, or the store id itself when
     *          mappings are off.
     */
    @JvmStatic
    fun pharmacyIdForStoreId(storeId: String?): String? {
        if (!enabled) {
            return storeId
        }
        if (storeId == null) {
            return null
        }
        return mappings.optString(storeId, null)
    }
}
