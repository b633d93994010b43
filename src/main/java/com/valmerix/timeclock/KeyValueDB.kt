/*
 * Wraps the app's default SharedPreferences as a string store. Reading an absent key returns an
 * empty string, and writes are applied asynchronously through apply().
 */
package com.valmerix.timeclock

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

object KeyValueDB {
    fun getPrefs(context: Context): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(context)
    }
    fun getStoreString(context: Context, valName: String): String? {
        return KeyValueDB.getPrefs(context).getString(valName, "")
    }
    fun setStoreString(context: Context, valName: String, input: String) {
        val prefs = KeyValueDB.getPrefs(context).edit()
        prefs.putString(valName, input).apply()
    }
}
