package com.valmerix.timeclock

import android.os.Bundle
import android.text.InputType

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat

/**
 * Edits the three options that MainActivity and updateAppWidget read from the default shared
 * preferences: timeclock_option_type, timeclock_option_sunset and timeclock_option_clang.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, SettingsFragment())
                .commit()
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences, rootKey)
            // Both readers parse this value as an integer
            findPreference<EditTextPreference>("timeclock_option_sunset")
                ?.setOnBindEditTextListener { it.inputType = InputType.TYPE_CLASS_NUMBER }
        }
    }
}
