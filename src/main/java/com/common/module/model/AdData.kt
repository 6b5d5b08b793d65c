/*
 * Holds only the list of ads; the list stays null when a category arrives without one.
 */
package com.common.module.model

/**
 * One category of an [AdDataResponse].
 */
class AdData {
    var adsOfThisCategory: ArrayList<AdsOfThisCategory>? = null
}
