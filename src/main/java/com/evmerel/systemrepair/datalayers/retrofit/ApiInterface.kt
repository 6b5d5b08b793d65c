/*
 * Declares the Retrofit calls to the consent and ad server: two form posts whose fields come from
 * the caller's map, and a GET with the app key in its path. Each method returns a Call that the
 * caller must execute or enqueue. RetrofitProvider builds the implementation.
 */
package com.evmerel.systemrepair.datalayers.retrofit

import com.common.module.model.AdDataResponse
import com.common.module.model.Consent
import com.common.module.model.ConsentResponse
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface ApiInterface {

    /** The consent texts for the "appName" and "accountName" fields. */
    @FormUrlEncoded
    @POST("consent")
    fun getConsent(@FieldMap params: HashMap<String, Any>): Call<Consent>

    /** Records the button the user chose in the consent dialog. */
    @FormUrlEncoded
    @POST("consent/selection")
    fun postSelection(@FieldMap params: HashMap<String, Any>): Call<ConsentResponse>

    /** The ad data of this app's key. */
    @GET("ads/{appKey}")
    fun getServerAdsUsingAppKey(@Path("appKey") key: String): Call<AdDataResponse>
}
