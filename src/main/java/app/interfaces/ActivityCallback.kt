/*
 * A one-method callback; CpuUsageActivity implements it and loads its ads again in onComplete.
 */
package app.interfaces

/**
 * Told when the consent, billing or ad code flow of a screen has finished.
 */
interface ActivityCallback {
    fun onComplete()
}
