/*
 * Plain nullable fields filled from the response; each stays null when the server leaves it out,
 * so every read must handle null.
 */
package com.common.module.model

/**
 * The demo banner of an [AdDataResponse]: the logo, text and store page of the app it shows.
 * [buttonText] may hold two button labels separated by "##".
 */
class ChangeStatus {
    var appLogo: String? = null
    var description: String? = null
    var buttonText: String? = null
    var playStoreUrl: String? = null
}
