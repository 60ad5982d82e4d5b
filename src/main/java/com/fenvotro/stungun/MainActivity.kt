/*
 * Turns one held button into a flashing torch, continuous vibration and a looping sound, and stops
 * all three when the finger lifts. The touch listener opens the camera on the first touch that has
 * camera permission, then starts toggleFlash. That Runnable flips the shared parameters between
 * torch and off and reposts itself until a release, onStop or onDestroy removes it. The stored
 * light/dark choice is applied at start and whenever the preference changes. Because forGooglePlay
 * is true, Remote Config decides whether a banner ad appears and whether a newer version code
 * triggers an update dialog, and Analytics records updates, ad state and the press count.
 */
package com.fenvotro.stungun

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.media.AudioManager
import android.media.SoundPool
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Vibrator
import android.preference.PreferenceManager
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings

import java.io.IOException
import java.util.HashMap

class MainActivity : AppCompatActivity() {
    private var camera: Camera? = null

    /**
     * Held in a field so the same listener instance is registered in onCreate and again in
     * onResume, and stays reachable while registered.
     */
    private lateinit var sharedPrefListener: SharedPreferences.OnSharedPreferenceChangeListener

    /**
     * Chooses between the Firebase path (Remote Config, update check, analytics) and showing the
     * banner directly; when false, firebaseLogEvent also logs nothing.
     */
    private val forGooglePlay = true

    private lateinit var vibrator: Vibrator
    /**
     * Replaced by a new Handler on every ACTION_DOWN and stays null until the first press, hence
     * the null checks in onStop and onDestroy.
     */
    private var handler: Handler? = null
    private var sp: SoundPool? = null
    /**
     * Sample id returned by SoundPool.load; it stays 0 if opening the asset throws.
     */
    private var sound = 0
    /**
     * Id of the looping stream started on press, kept so the release can stop exactly that stream.
     */
    private var streamId = 0
    /**
     * Only toggleFlash changes this. A release switches the flash off without resetting it, so the
     * next press may start from true.
     */
    private var isFlashOn = false
    /**
     * Assigned when the camera is opened, which the touch listener does before posting
     * toggleFlash, so the Runnable never sees it uninitialised.
     */
    private lateinit var parameters: Camera.Parameters
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    /**
     * Each run writes the opposite flash mode, restarts the preview and reposts itself. The light
     * is on for 20 ms and off for 20 ms, a 40 ms cycle of about 25 flashes per second, until
     * removeCallbacks stops it.
     */
    private val toggleFlash: Runnable = object : Runnable {
        override fun run() {
            if (isFlashOn) { //выключение вспышки
                parameters.flashMode = Camera.Parameters.FLASH_MODE_OFF
                camera!!.parameters = parameters
                camera!!.startPreview()
                isFlashOn = false
            } else { //включение вспышки
                parameters.flashMode = Camera.Parameters.FLASH_MODE_TORCH
                camera!!.parameters = parameters
                camera!!.startPreview()
                isFlashOn = true
            }
            handler!!.postDelayed(this, 20) //мигание: повтор каждые 20 мс
        }
    }

    /**
     * Installed versionCode, or -1 if the package lookup fails. It is used both as the Remote
     * Config default and as the value compared against the remote one.
     */
    private val currentVersionCode: Int
        get() = try {
            packageManager.getPackageInfo(packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            -1
        }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this /* Activity context */)
        sharedPrefListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
            when (key) {
                "background" -> setBackground(sharedPreferences)
            }
        }
        sharedPref.registerOnSharedPreferenceChangeListener(sharedPrefListener)
        // Called before setContentView, so the night mode is set before the layout is inflated.
        setBackground(sharedPref)
        setContentView(R.layout.activity_main)
        val launchButton = findViewById<Button>(R.id.button)
        launchButton.setBackgroundResource(R.drawable.oval_button)

        // стартовая вибрация и загрузка нот
        vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        sp = SoundPool(0, AudioManager.STREAM_MUSIC, 0) //настройка ноток
        try {
            // Loaded from assets with priority 1; on IOException the error is printed and sound
            // keeps its previous value.
            sound = sp!!.load(assets.openFd("sound.ogg"), 1) //загрузка звука
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Every branch returns false, so the button's own touch handling still runs after this
        // listener.
        launchButton.setOnTouchListener(View.OnTouchListener { v, event ->
            if (ActivityCompat.checkSelfPermission(this@MainActivity, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    // Requests permission only on ACTION_DOWN, so one gesture produces one request
                    // instead of one per move event.
                    requestCameraPermission()
                }
                return@OnTouchListener false
            }
            // The camera is opened lazily on the first touch that has permission, and kept until
            // onStop.
            if (camera == null) {
                // Opened once and reused across presses; onStop releases it and sets the field
                // back to null.
                camera = Camera.open()
                parameters = camera!!.parameters
                parameters.flashMode = Camera.Parameters.FLASH_MODE_OFF
                camera!!.parameters = parameters
                // Gives the preview an offscreen texture target, so startPreview can run without
                // any visible view.
                camera!!.setPreviewTexture(SurfaceTexture(0))
                camera!!.startPreview()
            }
            // Re-read on every event, so the release branch below edits the camera's current
            // settings.
            parameters = camera!!.parameters
            if (event.action == MotionEvent.ACTION_DOWN) {
                // 600000 ms is ten minutes, which is effectively continuous until ACTION_UP or
                // ACTION_CANCEL cancels it.
                vibrator.vibrate(600000)
                handler = Handler()
                // The first toggle fires 20 ms after the press. If isFlashOn was left true by an
                // earlier release, that tick writes OFF and the torch only comes on 40 ms after
                // the press.
                handler!!.postDelayed(toggleFlash, 20)
                // Loop value -1 repeats the sample until stop, at full left and right volume and
                // normal rate.
                streamId = sp!!.play(sound, 1F, 1F, 1, -1, 1F)
                // Counts presses; the total is logged only when the app is left through a double
                // back press.
                torchNum++
            }
            // A cancel is treated like a release, so a gesture taken over by a parent view still
            // stops the flash, vibration and sound.
            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                handler!!.removeCallbacks(toggleFlash)
                parameters.flashMode = Camera.Parameters.FLASH_MODE_OFF
                vibrator.cancel()
                sp!!.stop(streamId)
            }
            // Runs for every event, including moves, so the current parameters are re-applied and
            // the preview restarted each time.
            camera!!.parameters = parameters
            camera!!.startPreview()
            return@OnTouchListener false
        })

        if (forGooglePlay) {
            loadFirebase()

            // Check for updates
            if(sharedPref.getBoolean("update_switch", true)){
                checkUpdate(sharedPref)
            }
        }else{
            displayAds()
        }
    }

    /**
     * Gets the FirebaseAnalytics instance on first use and caches it in mFirebaseAnalytics.
     */
    fun firebaseLogEvent(eventName: String, bundle: Bundle?) {
        if (forGooglePlay) {
            if (mFirebaseAnalytics != null) {
                mFirebaseAnalytics?.logEvent(eventName, bundle)
            } else {
                // Obtain the FirebaseAnalytics instance.
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
                mFirebaseAnalytics?.logEvent(eventName, bundle)
            }
        }
    }

    /**
     * Before Android Q the literal "getString" is the default, so it marks that no choice is
     * stored yet. That case writes the dark value and reads it back. For example, a fresh install
     * on API 28 stores dark and gets MODE_NIGHT_YES. On Q and later the default is the
     * system-default string. Light maps to NO, dark to YES, and any other value follows the
     * system.
     */
    private fun setBackground(sharedPreferences: SharedPreferences) {
        var background: String? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            sharedPreferences.getString("background", getString(R.string.system_default))
        }else{
            sharedPreferences.getString("background", "getString")
        }
        if (background == "getString"){
            val editor = sharedPreferences.edit()
            editor.putString("background", getString(R.string.dark))
            editor.apply()
            background = sharedPreferences.getString("background", getString(R.string.dark))
        }
        if (background == getString(R.string.light)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        } else if (background == getString(R.string.dark)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }

    private fun checkUpdate(sharedPref: SharedPreferences) { //firebase version check
        // Remote config instance
        val remoteConfig = Firebase.remoteConfig
        remoteConfig.setConfigSettingsAsync(remoteConfigSettings {
            // 60*60*24*7 = 604800 s, so a fetch hits the network at most once a week.
            minimumFetchIntervalInSeconds = (60*60*24*7).toLong()
        })
        val defaultValues = HashMap<String, Any>()
        // With this default, when nothing has been fetched the comparison below is equal and no
        // dialog appears.
        defaultValues["latest_app_version"] = currentVersionCode //what to show if there is no Internet
        remoteConfig.setDefaultsAsync(defaultValues)

        // Fetch and activate remote config
        remoteConfig.fetchAndActivate().addOnCompleteListener(this) { task ->
            if (task.isSuccessful) {
                remoteConfig.activate()
                checkForUpdate(remoteConfig, sharedPref)
            }
        }
    }

    private fun checkForUpdate(mFirebaseRemoteConfig: FirebaseRemoteConfig, sharedPref: SharedPreferences) {
        // latest version from Remote Config vs installed version
        val latestAppVersion = mFirebaseRemoteConfig.getDouble("latest_app_version").toInt()
        // Only a strictly higher remote version shows the dialog; equal or lower values do
        // nothing.
        if (latestAppVersion > currentVersionCode) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.update_title)
                    .setMessage(R.string.update_message)
                    .setPositiveButton(R.string.update) { dialog, id ->
                        try {
                            // The market: scheme opens the store app. If no activity handles it,
                            // the https store page is opened instead.
                            startActivity(Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.fenvotro.stungun")))
                        }catch (anfe: ActivityNotFoundException){
                            startActivity(Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.fenvotro.stungun")))
                        }
                        val bund = Bundle()
                        bund.putInt("old_version", currentVersionCode)
                        bund.putInt("new_version", latestAppVersion)
                        firebaseLogEvent("update_yes", bund)
                    }
                    .setNegativeButton(R.string.later) { dialog, id ->
                    }
                    .setNeutralButton(R.string.ignore) { dialog, id ->
                        val sharedEditor = sharedPref.edit()
                        // Stops checkUpdate from being called in later onCreate runs until the
                        // preference is set back to true.
                        sharedEditor.putBoolean("update_switch", false)
                        sharedEditor.apply()

                        val bund = Bundle()
                        bund.putInt("old_version", currentVersionCode)
                        bund.putInt("new_version", latestAppVersion)
                        bund.putBoolean("update_switch", false)
                        firebaseLogEvent("update_ignore", bund)
                    }

            val alert = builder.create()
            alert.show()
        }
    }

    /**
     * Decides ad display from Remote Config fetched at most once a day (86400 s), with defaults
     * from remote_config_defaults.xml.
     */
    private fun loadFirebase() { //firebase boolean check
        // Remote config instance
        val remoteConfig = Firebase.remoteConfig
        remoteConfig.setConfigSettingsAsync(remoteConfigSettings {
            minimumFetchIntervalInSeconds = (60*60*24).toLong()
        })
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)

        // Fetch and activate remote config
        remoteConfig.fetchAndActivate().addOnCompleteListener(this) { task ->
            if (task.isSuccessful) {
                remoteConfig.activate()
                // String.toBoolean is true only for "true" in any letter case; any other text,
                // including an empty value, keeps the banner hidden.
                val displayAds = remoteConfig.getString("admob_banner_ads_enabled").toBoolean()
                if (displayAds) {
                    displayAds()
                }

                val bund = Bundle()
                bund.putBoolean("display_ads", displayAds)
                // Logged on every successful fetch, whether ads are shown or not.
                firebaseLogEvent("display_ads", bund)
            }
        }
    }

    /**
     * Creates a new banner and appends it to layoutMain on each call, so each call adds one more
     * view.
     */
    private fun displayAds(){
        val adView = AdView(this)
        adView.adSize = AdSize.BANNER
        adView.adUnitId = getString(R.string.banner_ad_unit_id)
        findViewById<ViewGroup>(R.id.layoutMain).addView(adView)
        adView.loadAd(AdRequest.Builder().build())
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        if (requestCode == REQUEST_CAMERA) {
            // An empty result array, as when the request is cancelled, is treated the same as a
            // denial.
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showNoPermissionSnackbar()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun requestCameraPermission() {
        // When the system says a rationale is due, the request is made only after the user taps OK
        // on the Snackbar; otherwise it is made at once.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA)) {
            Snackbar.make(findViewById(android.R.id.content),
                    getString(R.string.permission_description),
                    Snackbar.LENGTH_LONG)
                    .setAction(getString(R.string.ok)) {
                        ActivityCompat.requestPermissions(this@MainActivity,
                                arrayOf(android.Manifest.permission.CAMERA), REQUEST_CAMERA)
                    }
                    .show()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.CAMERA), REQUEST_CAMERA)
        }
    }

    private fun openApplicationSettings() {
        val appSettingsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:$packageName"))
        // Reuses REQUEST_CAMERA as the request code for the app-details settings screen.
        startActivityForResult(appSettingsIntent, REQUEST_CAMERA)
    }

    /**
     * Shown after a denial and offers a way to grant the permission from the app's system settings
     * screen.
     */
    private fun showNoPermissionSnackbar() {
        Snackbar.make(findViewById(android.R.id.content),
                getString(R.string.permission_isnt_granted),
                Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.settings)) {
                    openApplicationSettings()
                    Toast.makeText(applicationContext, getString(R.string.permission_to_settings),
                            Toast.LENGTH_LONG).show()
                }
                .show()
    }

    public override fun onStop() {
        // Frees the camera for other apps while the app is in the background; the next press opens
        // it again.
        if (null != handler) {
            handler!!.removeCallbacks(toggleFlash)
        }
        if (null != camera) {
            camera!!.release()
            camera = null
        }
        super.onStop()
    }

    public override fun onDestroy() {
        // onStop has usually released the camera already, and camera is opened lazily, so it may
        // be null here.
        if (null != camera) {
            camera!!.release()
        }
        if (null != handler) {
            handler!!.removeCallbacks(toggleFlash)
        }
        // The SoundPool is freed only here, so the loaded sample survives onStop and later presses
        // can reuse it.
        if (null != sp) {
            sp!!.release()
        }
        super.onDestroy()
    }

    private var torchNum = 0

    override fun onBackPressed() {
        // back_pressed holds the time of the previous back press. Presses at t and at t+1500 ms
        // exit and log torchNum; a gap of 2000 ms or more only shows the toast again.
        if (back_pressed + 2000 > System.currentTimeMillis()) {
            val bund = Bundle()
            bund.putInt("torch", torchNum)
            firebaseLogEvent("torch", bund)

            super.onBackPressed()
        }else{
            Toast.makeText(
                baseContext, R.string.back_pressed, Toast.LENGTH_SHORT
            ).show()
            back_pressed = System.currentTimeMillis()
        }
    }

    // options menu
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every item returns true; only action_settings opens SettingsActivity.
        return when (item.itemId) {
            R.id.action_settings -> {
                startActivity(Intent(this@MainActivity, SettingsActivity::class.java))
                return true
            }
            else -> true
        }
    }

    override fun onResume() {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this /* Activity context */)
        // Registers the same listener instance again on each resume; no unregister call appears in
        // this class.
        sharedPref.registerOnSharedPreferenceChangeListener(sharedPrefListener)
        super.onResume()
    }

    companion object {
        /**
         * Shared by the permission request and the settings launch, and checked in
         * onRequestPermissionsResult.
         */
        private const val REQUEST_CAMERA = 0
        /**
         * Kept in the companion object, so the double-back timer is not reset when a new activity
         * instance is created in the same process.
         */
        private var back_pressed: Long = 0
    }
}
