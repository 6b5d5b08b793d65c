/*
 * One call per toggle, carrying the row's adapter position and its new checked state.
 */
package app.interfaces

/**
 * Told by the app list adapters when the check box of a row changes.
 */
interface ItemCheckedChangeListener {
    fun onItemCheckedChanged(position: Int, isChecked: Boolean)
}
