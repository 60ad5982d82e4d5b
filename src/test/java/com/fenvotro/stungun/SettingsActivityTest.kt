/*
 * Robolectric tests for the settings screen, reached as a user would: launchMain, a click on the
 * Settings menu item, then SettingsActivity built from the captured intent. They check the
 * preference values, that each theme choice sets the default night mode at once, and the theme
 * stored on a pre-Q SDK.
 */
package com.fenvotro.stungun

import android.os.Build
import android.os.Looper
import android.preference.PreferenceManager

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private fun openSettings() {
        val main = launchMain().get()
        // clickMenuItem only records the started intent, so the activity is built by hand from
        // nextStartedActivity.
        shadowOf(main).clickMenuItem(R.id.action_settings)
        Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The newest settings screen: a change of night mode recreates it. */
    private fun settingsFragment(): PreferenceFragmentCompat {
        val settings = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
                .filterIsInstance<SettingsActivity>().last()
        return settings.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
    }

    @Test
    fun theMenuOpensBothSettings() {
        openSettings()
        val fragment = settingsFragment()
        val background = fragment.findPreference<ListPreference>("background")!!
        // entryValues are the strings that get stored, so these are what the background key holds.
        assertArrayEquals(arrayOf("Light", "Dark", "System default"), background.entryValues)
        assertTrue(fragment.findPreference<SwitchPreferenceCompat>("update_switch")!!.isChecked)
    }

    @Test
    fun aThemeChosenOnTheSettingsScreenAppliesAtOnce() {
        openSettings()
        val modes = listOf(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_YES,
                AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        // List index i picks the i-th entry, in the order Light, Dark, System default, paired with
        // the night mode that choice should set.
        for ((index, mode) in modes.withIndex()) {
            // Looked up again on each pass because the previous choice may have recreated the
            // screen.
            settingsFragment().findPreference<ListPreference>("background")!!.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, index, index.toLong())
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(mode, AppCompatDelegate.getDefaultNightMode())
        }
    }

    @Test
    fun belowQAnUnsetThemeIsStoredAsDark() {
        // Only the launch runs as API 28; finally sets SDK_INT to VANILLA_ICE_CREAM even if the
        // launch throws, so later code sees that level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            launchMain()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        // With no background stored, startup on API 28 is expected to write Dark and turn night
        // mode on.
        assertEquals("Dark", prefs.getString("background", null))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }
}
