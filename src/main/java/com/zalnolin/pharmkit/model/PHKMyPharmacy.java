package com.zalnolin.pharmkit.model;

import com.zalnolin.fmslib.FMSPreferences;

import org.json.JSONObject;

/**
 * The user's preferred pharmacy, kept as its whole search result across starts.
 */
public class PHKMyPharmacy {

    private static final String kMyPharmacy = "PHKMyPharmacy";

    private static PHKStoreSearchResult myPharmacy;

    /**
     * @return the saved search result, or null when none was saved. While no search has filled
     *          PHKStoreSearchResult.allStoreSearchResults() it is put there, so the store screens
     *          find it; it is not added to a search's results.
     */
    public static PHKStoreSearchResult storeSearchResult() {
        if (myPharmacy == null) {
            String saved = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, kMyPharmacy);
            if (saved.length() == 0) {
                return null;
            }
            try {
                myPharmacy = new PHKStoreSearchResult(new JSONObject(saved));
            } catch (Exception e) {
                return null;
            }
        }
        if (PHKStoreSearchResult.Companion.allStoreSearchResults().isEmpty()) {
            PHKStoreSearchResult.Companion.allStoreSearchResults().add(myPharmacy);
        }
        return myPharmacy;
    }

    /**
     * @return the preferred store's id; null when none is set or the saved one is the empty
     *          placeholder of a closed store.
     */
    public static String myPharmacy() {
        PHKStoreSearchResult result = storeSearchResult();
        if (result == null || result.getStoreId() == null || result.getStoreId().length() == 0) {
            return null;
        }
        return result.getStoreId();
    }

    public static String storeName() {
        PHKStoreSearchResult result = storeSearchResult();
        return result != null ? result.getName() : null;
    }

    public static String storeAddress() {
        PHKStoreSearchResult result = storeSearchResult();
        return result != null ? result.getAddress() : null;
    }

    public static void setMyPharmacy(PHKStoreSearchResult result) {
        myPharmacy = result;
        FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, kMyPharmacy,
                result != null ? result.toJSON().toString() : "");
    }
}
