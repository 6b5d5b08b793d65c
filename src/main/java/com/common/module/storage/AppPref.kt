/*
 * Wraps one private SharedPreferences file behind a single process-wide instance. Writes use
 * apply, so they change memory at once and reach disk in the background, and reads give the
 * default when the key is missing.
 */
package com.common.module.storage

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's key-value settings. The Application calls init once it starts; getInstance() works
 * from then on.
 */
class AppPref private constructor(context: Context) {

    val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun setValue(key: String, value: Boolean) {
        sharedPreferences.edit().putBoolean(key, value).apply()
    }

    fun setValue(key: String, value: String) {
        sharedPreferences.edit().putString(key, value).apply()
    }

    fun setValue(key: String, value: Int) {
        sharedPreferences.edit().putInt(key, value).apply()
    }

    fun getValue(key: String, defaultValue: Boolean): Boolean =
        sharedPreferences.getBoolean(key, defaultValue)

    fun getValue(key: String, defaultValue: String): String =
        sharedPreferences.getString(key, defaultValue) ?: defaultValue

    companion object {
        private const val PREF_NAME = "app_pref"

        /**
         * getInstance before init throws UninitializedPropertyAccessException.
         */
        private lateinit var instance: AppPref

        @JvmStatic
        fun init(context: Context) {
            // A later init replaces the instance; holding the application context keeps no
            // activity alive.
            instance = AppPref(context.applicationContext)
        }

        @JvmStatic
        fun getInstance(): AppPref = instance
    }
}
