/*
 * Robolectric tests that drive MainActivity through launchMain with button touches, permission
 * results, dialog and snackbar clicks and back presses, then check flash modes, vibration, sound
 * calls, started intents and stored preferences. Sound is observed through the RecordingSoundPool
 * shadow, and remote config values come from RemoteConfigBackend.published, which a test fills
 * before launching and the @After hook empties. Time moves only when the main looper is idled, in
 * 20 ms steps where the strobe is checked.
 */
package com.fenvotro.stungun

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.res.AssetFileDescriptor
import android.hardware.Camera
import android.media.SoundPool
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.preference.PreferenceManager
import android.provider.Settings
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.android.gms.ads.AdView
import com.google.android.gms.measurement.api.AppMeasurementSdk
import com.google.firebase.provider.FirebaseInitProvider
import com.google.firebase.remoteconfig.RemoteConfigBackend

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSoundPool
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Starts MainActivity as Android does: with the install-time permissions that measurement checks
 * granted, and after the Firebase provider that the manifest declares.
 */
fun launchMain(): ActivityController<MainActivity> {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK)
    // Running the provider first initializes the default FirebaseApp, as process start would, and
    // remote config's getInstance fails without it.
    Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.fenvotro.stungun.firebaseinitprovider")
    // setup() takes the activity through create, start, post-create, resume and visible.
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    // Runs what startup posted to the main looper, so dialogs and banners delivered through it
    // exist when the caller looks.
    shadowOf(Looper.getMainLooper()).idle()
    return controller
}

/** The native side of SoundPool, which Robolectric leaves out: records loads, plays and stops. */
@Implements(SoundPool::class)
class RecordingSoundPool : ShadowSoundPool() {
    /**
     * Entries are kept in call order for the holding test, with one list per SoundPool because
     * each pool has its own shadow.
     */
    val calls = mutableListOf<String>()

    @Implementation
    protected fun load(afd: AssetFileDescriptor, priority: Int): Int {
        // Records only whether the descriptor had any length, so "load true" shows that a
        // non-empty sound asset was opened.
        calls += "load ${afd.length > 0}"
        // This is the sound ID handed back, and play must then receive 3 for the test's "play 3"
        // to match.
        return 3
    }

    @Implementation
    override fun _play(soundID: Int, leftVolume: Float, rightVolume: Float, priority: Int, loop: Int, rate: Float, playerIId: Int): Int {
        // A loop of -1 makes SoundPool repeat the sound until it is stopped, which is what holding
        // the button expects.
        calls += "play $soundID loop $loop"
        // This is the stream ID, and the test expects stop to be called with this same 8.
        return 8
    }

    @Implementation
    protected fun stop(streamID: Int) {
        calls += "stop $streamID"
    }
}

/**
 * RecordingSoundPool replaces the SoundPool shadow for every test here, so the activity's pool
 * records its calls.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingSoundPool::class])
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * RemoteConfigBackend is an object whose map outlives a single test, and clearing it keeps one
     * test's published values from reaching the next.
     */
    @After
    fun unpublish() = RemoteConfigBackend.published.clear()

    /**
     * Dispatches straight to the button at (10, 10), inside its bounds, with the current uptime as
     * the event time.
     */
    private fun touch(activity: MainActivity, action: Int) {
        activity.findViewById<Button>(R.id.button)
                .dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10f, 10f, 0))
    }

    private fun snackbarText(activity: MainActivity) =
            activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString()

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun clickDialogButton(which: Int) {
        latestDialog()!!.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startsWithButtonAndSettingsMenu() {
        val activity = launchMain().get()
        val button = activity.findViewById<Button>(R.id.button)
        assertEquals("Press", button.text)
        assertEquals(R.drawable.oval_button, shadowOf(button.background).createdFromResId)
        val menu = RoboMenu(activity)
        activity.onCreateOptionsMenu(menu)
        assertEquals("Settings", menu.findItem(R.id.action_settings).title)
    }

    @Test
    fun holdingTheButtonStrobesVibratesAndLoopsTheSound() {
        // Granting CAMERA before launch lets the press go straight to the strobe, with no
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val controller = launchMain()
        val activity = controller.get()
        // The activity's field sp is read by reflection, and Shadow.extract gives its
        // RecordingSoundPool.
        val sound = Shadow.extract<RecordingSoundPool>(ReflectionHelpers.getField<SoundPool>(activity, "sp"))
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))

        touch(activity, MotionEvent.ACTION_DOWN)
        // Read only after the press, because the test expects the camera to be opened then; it is
        // read again after the pause below.
        val camera = ReflectionHelpers.getField<Camera>(activity, "camera")
        assertTrue(vibrator.isVibrating)
        assertEquals(listOf("load true", "play 3 loop -1"), sound.calls)
        val looper = shadowOf(Looper.getMainLooper())
        // Each 20 ms step flips the flash, so four steps trace torch, off, torch, off.
        for (mode in listOf("torch", "off", "torch", "off")) {
            looper.idleFor(Duration.ofMillis(20))
            assertEquals(mode, camera.parameters.flashMode)
        }
        looper.idleFor(Duration.ofMillis(20))

        touch(activity, MotionEvent.ACTION_UP)
        // Three more 20 ms steps after release stay off, so no strobe step is left pending that
        // could turn the torch back on.
        repeat(3) {
            looper.idleFor(Duration.ofMillis(20))
            assertEquals("off", camera.parameters.flashMode)
        }
        assertTrue(vibrator.isCancelled)
        // 8 is the stream ID that _play returned, so stop reached the looping stream.
        assertEquals("stop 8", sound.calls.last())

        // A cancelled gesture, as when a call comes in, stops everything as letting go does.
        touch(activity, MotionEvent.ACTION_DOWN)
        looper.idleFor(Duration.ofMillis(20))
        touch(activity, MotionEvent.ACTION_CANCEL)
        looper.idleFor(Duration.ofMillis(40))
        assertEquals("off", camera.parameters.flashMode)
        assertFalse(vibrator.isVibrating)
        assertEquals("stop 8", sound.calls.last())

        // Leaving the screen frees the camera for other apps; the next press opens it again.
        controller.pause().stop()
        assertTrue(shadowOf(camera).isReleased)
        controller.start().resume()
        touch(activity, MotionEvent.ACTION_DOWN)
        // Read again because the released camera is replaced by a newly opened one.
        val reopened = ReflectionHelpers.getField<Camera>(activity, "camera")
        looper.idleFor(Duration.ofMillis(20))
        assertEquals("torch", reopened.parameters.flashMode)

        controller.destroy()
        assertTrue(shadowOf(reopened).isReleased)
    }

    @Test
    fun aDeniedCameraLeadsToTheAppSettings() {
        val activity = launchMain().get()
        touch(activity, MotionEvent.ACTION_DOWN)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())

        // Delivers the denial directly, as the system would after its dialog, and idling then lets
        // the snackbar appear.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.permission_isnt_granted), snackbarText(activity))
        activity.findViewById<Button>(com.google.android.material.R.id.snackbar_action).performClick()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.parse("package:com.fenvotro.stungun"), settings.data)
        assertEquals(activity.getString(R.string.permission_to_settings), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aDueRationaleAsksThroughTheSnackbar() {
        // With a rationale due, the press is expected to show an explanation first instead of
        // requesting.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        val activity = launchMain().get()
        touch(activity, MotionEvent.ACTION_DOWN)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertEquals(activity.getString(R.string.permission_description), snackbarText(activity))

        activity.findViewById<Button>(com.google.android.material.R.id.snackbar_action).performClick()
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
    }

    @Test
    fun aNewerVersionOffersTheStorePage() {
        // With "1" no dialog appears (theSameVersionShowsNoDialog), so "2" counts as newer and the
        // update dialog shows at launch.
        RemoteConfigBackend.published["latest_app_version"] = "2"
        val activity = launchMain().get()
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Uri.parse("market://details?id=com.fenvotro.stungun"), shadowOf(activity).nextStartedActivity.data)

        // With no store app, the web page opens instead.
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.fenvotro.stungun"))
        // Only the web intent resolves, and checkActivities makes Robolectric throw
        // ActivityNotFoundException for the unresolved market intent, so the activity must fall
        // back to the web page.
        shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo())
        shadowOf(app).checkActivities(true)
        val second = launchMain().get()
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals(web.data, shadowOf(second).nextStartedActivity.data)
    }

    @Test
    fun ignoreTurnsTheUpdateCheckOff() {
        RemoteConfigBackend.published["latest_app_version"] = "2"
        launchMain()
        clickDialogButton(AlertDialog.BUTTON_NEUTRAL)
        // Ignore is expected to switch update_switch off; the default read is true, so a missing
        // key fails the check.
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        assertFalse(prefs.getBoolean("update_switch", true))

        // Clearing the latest dialog means a null below can only come from the second launch
        // showing none.
        ShadowDialog.reset()
        launchMain()
        assertNull(latestDialog())
    }

    @Test
    fun theSameVersionShowsNoDialog() {
        RemoteConfigBackend.published["latest_app_version"] = "1"
        launchMain()
        assertNull(latestDialog())
    }

    @Test
    fun theAdsSwitchDecidesTheBanner() {
        fun banners() = (launchMain().get().findViewById<ViewGroup>(R.id.layoutMain)).let { layout ->
            (0 until layout.childCount).count { layout.getChildAt(it) is AdView }
        }
        assertEquals(0, banners())
        RemoteConfigBackend.published["admob_banner_ads_enabled"] = "true"
        assertEquals(1, banners())
    }

    @Test
    fun aSecondBackPressWithinTwoSecondsLeaves() {
        val activity = launchMain().get()
        // The first press only shows the back_pressed toast, no time passes before the second, and
        // the second must then finish the activity.
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.back_pressed), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun eventsGoThroughFirebaseAnalytics() {
        val activity = launchMain().get()
        val events = LinkedBlockingQueue<String>()
        AppMeasurementSdk.getInstance(activity).registerOnMeasurementEventListener { origin, name, params, _ ->
            events += "$origin $name ${params.getLong("torch")}"
        }
        activity.firebaseLogEvent("torch", Bundle().apply { putInt("torch", 4) })
        var polls = 0
        // Each poll waits up to 100 ms, 100 misses (about 10 s) fail the test, and idling between
        // polls runs work posted to the main looper.
        while (events.poll(100, TimeUnit.MILLISECONDS) != "app torch 4") {
            assertTrue("no torch event within 10 s", ++polls < 100)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
