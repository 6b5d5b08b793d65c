/*
 * Holds app-wide ad and cleaning settings: fixed keys and ad type names, a Consent object kept as
 * JSON through AppPref, the screen size from the system resources, and two in-memory flags shared
 * across threads. The two flags are not persisted, so each new process starts with both false.
 */
package app.ads

import android.content.res.Resources
import com.common.module.model.Consent
import com.common.module.storage.AppPref
import com.google.gson.Gson

/**
 * Settings the ad, consent and cleaning code share.
 */
object CleanerPrefs {

    private const val CONSENT_DATA_KEY = "CONSENT_DATA"

    /** The ad type of AdCodeModel.adtype that selects Google Ad Manager (the adx codes). */
    val adType: String = "adx"

    /** Set once this process has started loading the ad codes (BaseActivity's network receiver). */
    @Volatile
    private var adFreeSet = false

    /** Set when the user stops a cleaning run, until the next run starts. */
    @Volatile
    private var cleaningStopped = false

    /** The ad type of the default ad codes, used when the ad codes could not be loaded: AdMob. */
    fun adfailedLoadadtype(): String = "admob"

    /** The parameter names of the consent choice sent to the consent server. */
    fun consentSelectionKey(): String = "selection"

    fun consentPackageKey(): String = "packageName"

    fun consentAccountKey(): String = "accountName"

    /** Keeps the consent server's response, as JSON in the app's settings. */
    fun setConsent(consent: Consent?) {
        // Gson writes null as the text "null", which getConsent parses back to null, so a cleared
        // consent and a missing one both read as null.
        AppPref.getInstance().setValue(CONSENT_DATA_KEY, Gson().toJson(consent))
    }

    /** The kept consent response, or null if none was kept. */
    fun getConsent(): Consent? {
        val json = AppPref.getInstance().getValue(CONSENT_DATA_KEY, "")
        // The empty default marks a key that was never written, which returns null without
        // parsing.
        if (json.isEmpty()) return null
        return Gson().fromJson(json, Consent::class.java)
    }

    /** The width of the screen in pixels. */
    fun screenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels

    /** The height of the screen in pixels. */
    fun screenHeight(): Int = Resources.getSystem().displayMetrics.heightPixels

    fun isAdFreeSet(): Boolean = adFreeSet

    fun setAdFreeSet(value: Boolean) {
        adFreeSet = value
    }

    fun isCleaningStopped(): Boolean = cleaningStopped

    fun setCleaningStopped(value: Boolean) {
        cleaningStopped = value
    }
}
