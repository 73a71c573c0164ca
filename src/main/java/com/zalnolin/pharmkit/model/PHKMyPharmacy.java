package com.zalnolin.pharmkit.model;

import com.zalnolin.fmslib.FMSPreferences;

import org.json.JSONObject;

/**
 * The user's preferred pharmacy, kept as its whole search result across starts.
 */
public class PHKMyPharmacy {

    private static final String kMyPharmacy = "PHKMyPharmacy";

    private static PHKStoreSearchResult myPharmacy;

    private static PHKStoreSearchResult saved() {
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
        // The store screens look for it in PHKStoreSearchResult.allStoreSearchResults(): while no
        // search has filled that list it is put there (not the placeholder of a closed store).
        if (PHKStoreSearchResult.Companion.allStoreSearchResults().isEmpty() && isStore(myPharmacy)) {
            PHKStoreSearchResult.Companion.allStoreSearchResults().add(myPharmacy);
        }
        return myPharmacy;
    }

    /**
     * @return the saved search result, or null when none was saved. It is also put in
     *          PHKStoreSearchResult.allStoreSearchResults() when missing there, so the store
     *          screens find it after a search elsewhere (the search itself reads only myPharmacy()).
     */
    public static PHKStoreSearchResult storeSearchResult() {
        PHKStoreSearchResult result = saved();
        if (isStore(result) && PHKStoreSearchResult.Companion.storeSearchResultWithId(result.getStoreId()) == null) {
            PHKStoreSearchResult.Companion.allStoreSearchResults().add(result);
        }
        return result;
    }

    /**
     * @return the preferred store's id; null when none is set or the saved one is the empty
     *          placeholder of a closed store.
     */
    public static String myPharmacy() {
        PHKStoreSearchResult result = saved();
        return isStore(result) ? result.getStoreId() : null;
    }

    private static boolean isStore(PHKStoreSearchResult result) {
        return result != null && result.getStoreId() != null && result.getStoreId().length() != 0;
    }

    public static String storeName() {
        PHKStoreSearchResult result = saved();
        return result != null ? result.getName() : null;
    }

    public static String storeAddress() {
        PHKStoreSearchResult result = saved();
        return result != null ? result.getAddress() : null;
    }

    public static void setMyPharmacy(PHKStoreSearchResult result) {
        myPharmacy = result;
        FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, kMyPharmacy,
                result != null ? result.toJSON().toString() : "");
    }
}
