/*
 * A single no-argument callback: it only signals that loading finished and carries no data.
 */
package app.interfaces

/**
 * Told when BaseActivity.requestPrivacyConsent has stored the consent response, which holds the
 * privacy policy address.
 */
interface PrivacyRequest {
    fun onPrivacyPolicyLoaded()
}
