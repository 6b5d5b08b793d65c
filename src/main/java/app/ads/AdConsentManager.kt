/*
 * Wraps the Consent SDK's ConsentInformation singleton for one application context and sets its
 * consent status from flags the caller reads from settings. The manager keeps no state besides the
 * context, so from can build a fresh one for each call.
 */
package app.ads

import android.content.Context
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus

/**
 * Hands the user's stored ad consent to the Consent SDK, which the ad requests go by.
 */
class AdConsentManager private constructor(private val context: Context) {

    /**
     * Records the consent for the ad requests: personalised or non-personalised once the user
     * has chosen, unknown before. Nothing is recorded for an install outside the Play Store, or
     * when ads are not enabled, as no ad is requested then.
     */
    fun applyConsent(
        isFromPlayStore: Boolean,
        isAdsEnabled: Boolean,
        isConsentSet: Boolean,
        isNonPersonalized: Boolean
    ) {
        if (!isFromPlayStore || !isAdsEnabled) return
        ConsentInformation.getInstance(context).consentStatus = when {
            !isConsentSet -> ConsentStatus.UNKNOWN
            isNonPersonalized -> ConsentStatus.NON_PERSONALIZED
            else -> ConsentStatus.PERSONALIZED
        }
    }

    companion object {
        @JvmStatic
        fun from(context: Context): AdConsentManager = AdConsentManager(context.applicationContext)
    }
}
