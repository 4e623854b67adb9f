package com.melvinia.beacon.chat.notification.display

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.melvinia.beacon.internal.chat.domain.chat.ChatActivity

/**
 * Follows the app's activities and tells the chat push handlers whether the chat screen is in
 * front, in which case the chat shows the reply itself and no notification is needed.
 */
internal class ChatActivityMonitor(application: Application) : Application.ActivityLifecycleCallbacks {

    /**
     * Set on resume and cleared on pause, so a chat screen that is started but paused counts as
     * not in front.
     */
    private var chatResumed = false

    init {
        // Registering in init means only activities resumed after construction are seen.
        application.registerActivityLifecycleCallbacks(this)
    }

    fun isInForeground(): Boolean = chatResumed

    override fun onActivityResumed(activity: Activity) {
        // `is` also matches subclasses of ChatActivity.
        if (activity is ChatActivity) chatResumed = true
    }

    override fun onActivityPaused(activity: Activity) {
        if (activity is ChatActivity) chatResumed = false
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
