/*
 * Plain fields filled by Gson. isError keeps its false default, and data and changeStatus stay
 * null, when the response leaves them out.
 */
package com.common.module.model

import com.google.gson.annotations.SerializedName

/**
 * The ad server's answer for this app's key: the ad categories, and the demo banner
 * ([changeStatus]) when the server asks the app to show one.
 */
class AdDataResponse {
    @SerializedName("isError")
    var isError: Boolean = false
    var data: ArrayList<AdData>? = null
    var changeStatus: ChangeStatus? = null
}
