/*
 * Stand-in for Firebase Remote Config (com.google.firebase:firebase-config, which no registry here
 * serves), with only the members that MainActivity calls. It keeps the defaults it is given, from a
 * map or from an XML resource of <entry><key/><value/></entry>, and fetches what
 * RemoteConfigBackend publishes, which starts empty.
 */
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp

import org.xmlpull.v1.XmlPullParser

import java.util.concurrent.ConcurrentHashMap

/** The stand-in backend: what it publishes, a fetch takes. Only a test's own call publishes. */
object RemoteConfigBackend {
    val published = ConcurrentHashMap<String, String>()
}

class FirebaseRemoteConfigSettings(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        var minimumFetchIntervalInSeconds: Long = 12 * 60 * 60

        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}

class FirebaseRemoteConfig private constructor(private val app: FirebaseApp) {
    private var defaults: Map<String, String> = emptyMap()
    private var fetched: Map<String, String>? = null
    private var active: Map<String, String> = emptyMap()

    /** Takes the settings; the backend is local, so no fetch interval needs keeping. */
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> = Tasks.forResult(null)

    /** Replaces the defaults, as the real one does. */
    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void?> {
        // Every value becomes its toString, so a ByteArray default turns into an array reference
        // string, whereas the real client decodes byte arrays as text.
        this.defaults = defaults.mapValues { it.value.toString() }
        return Tasks.forResult(null)
    }

    fun setDefaultsAsync(resourceId: Int): Task<Void?> {
        val parsed = HashMap<String, Any>()
        val xml = app.applicationContext.resources.getXml(resourceId)
        var tag: String? = null
        var key: String? = null
        var value = ""
        while (xml.next() != XmlPullParser.END_DOCUMENT) {
            when (xml.eventType) {
                XmlPullParser.START_TAG -> tag = xml.name
                XmlPullParser.TEXT -> if (tag == "key") key = xml.text else if (tag == "value") value = xml.text
                XmlPullParser.END_TAG -> {
                    if (xml.name == "entry") {
                        key?.let { parsed[it] = value }
                        key = null
                        value = ""
                    }
                    tag = null
                }
            }
        }
        xml.close()
        return setDefaultsAsync(parsed)
    }

    fun fetchAndActivate(): Task<Boolean> {
        // Reads the backend on every call, with no cache or minimum fetch interval, whereas the
        // real client serves cached values until minimumFetchIntervalInSeconds has passed.
        fetched = HashMap(RemoteConfigBackend.published)
        return activate()
    }

    /** Makes the last fetched values active; false when nothing new was fetched. */
    fun activate(): Task<Boolean> {
        val values = fetched ?: return Tasks.forResult(false)
        active = values
        fetched = null
        return Tasks.forResult(true)
    }

    fun getString(key: String): String = active[key] ?: defaults[key] ?: ""

    fun getDouble(key: String): Double =
            active[key]?.toDoubleOrNull() ?: defaults[key]?.toDoubleOrNull() ?: 0.0

    companion object {
        private var instance: FirebaseRemoteConfig? = null

        /** The instance of the default FirebaseApp, which must be initialized. */
        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseRemoteConfig {
            val app = FirebaseApp.getInstance()
            return instance?.takeIf { it.app === app } ?: FirebaseRemoteConfig(app).also { instance = it }
        }
    }
}
