// Stands in for Firebase Analytics (com.google.firebase:firebase-analytics), which no registry here
// serves: records the calls in memory and sends nothing.
package com.google.firebase.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {

    class Event(val name: String, val params: Bundle?)

    /** The events logged so far, oldest first. */
    val events = mutableListOf<Event>()
    var lastUserId: String? = null
        private set
    var lastScreenName: String? = null
        private set

    fun setUserId(id: String?) {
        lastUserId = id
    }

    /**
     * Only the screen name is kept here; the activity and class override are ignored, while
     * Firebase also records the screen class.
     */
    fun setCurrentScreen(activity: Activity, screenName: String?, screenClassOverride: String?) {
        lastScreenName = screenName
    }

    fun logEvent(name: String, params: Bundle?) {
        events.add(Event(name, params?.let { Bundle(it) }))
    }

    object Param {
        const val SCREEN_NAME = "screen_name"
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
