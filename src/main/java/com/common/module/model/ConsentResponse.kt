/*
 * Holds just the error flag, false unless the server sends it, and an optional message.
 */
package com.common.module.model

import com.google.gson.annotations.SerializedName

/**
 * The consent server's answer to a posted consent selection.
 */
class ConsentResponse {
    @SerializedName("isError")
    var isError: Boolean = false
    var message: String? = null
}
