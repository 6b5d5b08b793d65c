package app.interfaces

import com.common.module.model.Consent

/**
 * The choices of the consent dialog (showConsentDialog); BaseActivity handles them.
 */
interface ConsentClickListener {
    /** "Continue": personalised ads. */
    fun onPersonalizedConsent(activityCallback: ActivityCallback)

    /** The second button: non-personalised ads. */
    fun onNonPersonalizedConsent(activityCallback: ActivityCallback)

    /** The third button: buy the ad-free version. */
    fun onBuyClick()

    /** The "learn more" link: the privacy policy of the consent response. */
    fun onPrivacyPolicyClick(consent: Consent)

    /** The dialog has closed, whichever way. */
    fun onConsentDismissed()
}
