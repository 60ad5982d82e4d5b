/*
 * Hosts the app's preference screen: onCreate inflates activity_settings and, on a first start
 * only, places a SettingsFragment in its R.id.settings container, and that fragment builds its
 * preferences from R.xml.settings.
 */
package com.fenvotro.stungun

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat

/**
 * Shows R.xml.settings. Its preferences live in the default SharedPreferences, where MainActivity
 * reads them and listens for the theme.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // On recreation the fragment manager restores the fragment itself, and replacing it again
        // would discard the restored one.
        if (savedInstanceState == null) {
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.settings, SettingsFragment())
                    .commit()
        }
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.settings, rootKey)
        }
    }
}
