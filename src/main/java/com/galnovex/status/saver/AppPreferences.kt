package com.galnovex.status.saver

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's own settings (first open, open count, ad-free, update metadata) in one preferences file.
 */
class AppPreferences private constructor(private val context: Context) {

    val preferences: SharedPreferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

    fun getBoolean(key: String, defValue: Boolean = false) = preferences.getBoolean(key, defValue)

    fun getLong(key: String, defValue: Long) = preferences.getLong(key, defValue)

    fun getInt(key: String, defValue: Int) = preferences.getInt(key, defValue)

    fun getString(key: String, defValue: String? = null) = preferences.getString(key, defValue)

    fun putBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    fun putLong(key: String, value: Long) = preferences.edit().putLong(key, value).apply()

    fun putInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    fun putString(key: String, value: String?) = preferences.edit().putString(key, value).apply()

    companion object {
        private var instance: AppPreferences? = null

        /**
         * One instance per application; a new application (as in each test) gets a new one.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): AppPreferences {
            val appContext = context.applicationContext
            return instance?.takeIf { it.context === appContext }
                ?: AppPreferences(appContext).also { instance = it }
        }
    }
}
