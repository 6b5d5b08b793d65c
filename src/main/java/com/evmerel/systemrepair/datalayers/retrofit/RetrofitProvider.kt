/*
 * Creates Retrofit services with Gson conversion and with callbacks posted to the main looper. The
 * base URL comes from a system property that is read when a service is created. Changing baseUrl
 * therefore affects only services created afterwards, and tests use this to point new calls at a
 * local stub server.
 */
package com.evmerel.systemrepair.datalayers.retrofit

import android.os.Handler
import android.os.Looper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the services of the consent and ad servers. Their address is the setting
 * "systemrepair.server.url" (a system property), by default the server on this machine.
 */
object RetrofitProvider {

    const val SERVER_URL_PROPERTY = "systemrepair.server.url"
    const val DEFAULT_SERVER_URL = "http://127.0.0.1:8321/"

    /**
     * Retrofit rejects a base URL that does not end in "/", so a value set here without one makes
     * create throw.
     */
    var baseUrl: String
        get() = System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL)!!
        set(value) {
            System.setProperty(SERVER_URL_PROPERTY, value)
        }

    /**
     * Both services come from the same builder, so they always reach the same server.
     */
    fun <T> createConsentService(cls: Class<T>): T = create(cls)

    fun <T> createAdService(cls: Class<T>): T = create(cls)

    private fun <T> create(cls: Class<T>): T {
        // A Handler on the main looper turns each callback Runnable into a post, so callbacks run
        // only after the main thread takes them from its queue.
        val mainHandler = Handler(Looper.getMainLooper())
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            // Callbacks run on the main thread, as the screens that enqueue these calls expect
            .callbackExecutor { mainHandler.post(it) }
            .build()
            .create(cls)
    }
}
