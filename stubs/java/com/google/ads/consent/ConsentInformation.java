// Stand-in for the Consent SDK's ConsentInformation: no consent server is reachable here, so the
// status is the one this app last set, kept in its own SharedPreferences (UNKNOWN until then),
// and requestConsentInfoUpdate answers that stored status. With no location service here the
// user's location is unknown, so isRequestLocationInEeaOrUnknown is true.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public final class ConsentInformation {

    private static final String PREFS_NAME = "consent_information";
    private static final String KEY_STATUS = "consent_status";

    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The state lives in the app's preferences, so each call may hand out a new view of it. */
    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context.getApplicationContext());
    }

    public ConsentStatus getConsentStatus() {
        String name = prefs.getString(KEY_STATUS, ConsentStatus.UNKNOWN.name());
        try {
            return ConsentStatus.valueOf(name);
        } catch (IllegalArgumentException e) {
            return ConsentStatus.UNKNOWN;
        }
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        prefs.edit().putString(KEY_STATUS, consentStatus.name()).apply();
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    /** Answers the stored status on the main thread. */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        // publisherIds are ignored and onFailedToUpdateConsentInfo is never called here; the
        // Consent SDK checks the ids with its server and reports failures to that callback.
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onConsentInfoUpdated(getConsentStatus()));
    }
}
