/*
 * Mirrors the nested response shape data, account, texts, with each level nullable, so reading any
 * text means going through all three with safe calls. Every field stays null when the server omits
 * it.
 */
package com.common.module.model

/**
 * The consent texts that the consent server sends for this app and account.
 */
class Consent {
    var data: Data? = null

    class Data {
        var account: Account? = null
    }

    /**
     * The dialog's texts: [learnMore] is the privacy title and the link text separated by "#",
     * [urlPp] is the privacy policy's address.
     */
    class Account {
        var title: String? = null
        var careData: String? = null
        var askContinueData: String? = null
        var description: String? = null
        var button1: String? = null
        var button2: String? = null
        var button3: String? = null
        var learnMore: String? = null
        var urlPp: String? = null
    }
}
