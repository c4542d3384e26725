package com.syvonix.lib.applet.main

import android.app.Activity
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.main.host.Host
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * The applet runtime's environment in this process: the SDK config the applet screens run with
 * and the applet screens open here.
 */
object FinAppEnv {

    lateinit var finAppConfig: FinAppConfig
        private set

    var isSingleTask: Boolean = false
        private set

    /** True once an applet screen has been set up in this process. */
    val isAppletProcess: Boolean
        get() = ::finAppConfig.isInitialized

    private val activities = ConcurrentHashMap<String, WeakReference<Activity>>()

    /** The applet screen last resumed. */
    var appletActivity: Activity? = null
        get() = field?.takeUnless { it.isDestroyed }
        private set

    /** The host of the applet screen last resumed. */
    val finContext: Host?
        get() = (appletActivity as? FinAppHomeActivity)?.getHost()

    fun setup(config: FinAppConfig, isSingleTask: Boolean) {
        finAppConfig = config
        this.isSingleTask = isSingleTask
    }

    fun getAppletActivity(appId: String): Activity? = activities[appId]?.get()

    fun onActivityCreate(appId: String, activity: Activity) {
        activities[appId] = WeakReference(activity)
    }

    fun onActivityResume(appId: String, activity: Activity) {
        activities[appId] = WeakReference(activity)
        appletActivity = activity
    }

    fun onActivityDestroy(appId: String, activity: Activity) {
        if (activities[appId]?.get() === activity) {
            activities.remove(appId)
        }
        if (appletActivity === activity) {
            appletActivity = null
        }
    }
}
