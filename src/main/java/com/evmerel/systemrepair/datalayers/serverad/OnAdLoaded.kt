/*
 * Callback receiving one flag about whether an ad loaded.
 */
package com.evmerel.systemrepair.datalayers.serverad

interface OnAdLoaded {
    fun adLoad(isAdLoaded: Boolean)
}
