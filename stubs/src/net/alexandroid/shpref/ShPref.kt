// Stand-in for the ShPref library (net.alexandroid.shpref): app-wide key-value settings in one SharedPreferences file.
package net.alexandroid.shpref

import android.content.Context
import android.content.SharedPreferences

object ShPref {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("shpref", Context.MODE_PRIVATE)
    }

    fun put(key: String, value: String?) = prefs.edit().putString(key, value).apply()
    fun put(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    fun getString(key: String, default: String? = null): String? = prefs.getString(key, default)
    fun getBoolean(key: String, default: Boolean = false) = prefs.getBoolean(key, default)

    fun clear() = prefs.edit().clear().apply()
}
