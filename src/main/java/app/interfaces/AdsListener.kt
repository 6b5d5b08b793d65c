package app.interfaces

/**
 * Told by the app list adapters when the check box of a row changes.
 */
interface AdsListener {
    fun onItemCheckedChanged(position: Int, checked: Boolean)
}
