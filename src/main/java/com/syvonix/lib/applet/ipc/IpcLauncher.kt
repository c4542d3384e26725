/*
 * Starts an applet in one of three ways. In component mode it builds a host inside the caller's
 * activity. If the same app is already registered, it brings that app's task forward through its
 * IPC callback. Otherwise it starts FinAppHomeActivity, passing the applet info, the SDK config
 * and an optional error as JSON extras, plus a fresh session id. The single-task and
 * multi-same-applet flags pick the intent flags. The bring-forward path depends on IpcRegistry, so
 * it only finds applets whose processes have already registered.
 */
package com.syvonix.lib.applet.ipc

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v4.app.FragmentActivity
import com.syvonix.lib.applet.anim.Anim
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.HostManager
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.component.ComponentCallback
import com.syvonix.lib.applet.sdk.component.ComponentHolder
import java.util.UUID

/**
 * Opens the applet screen ([FinAppHomeActivity]) for an applet, or its error state when [error]
 * is given; a running applet that may not run twice is brought forward instead.
 */
class IpcLauncher private constructor() {

    companion object {
        private const val TAG = "IpcLauncher"

        /**
         * getAppId in AppIdExtra reads the "EXTRA_FIN_APP_INFO" extra by its literal value, so
         * this value and that literal must stay equal.
         */
        const val EXTRA_FIN_APP_INFO = "EXTRA_FIN_APP_INFO"
        const val EXTRA_FIN_APP_CONFIG = "EXTRA_FIN_APP_CONFIG"
        const val EXTRA_ERROR = "EXTRA_ERROR"
        const val EXTRA_SESSION_ID = "sessionId"
        const val EXTRA_SINGLE_TASK = "isSingleTask"
        const val EXTRA_SINGLE_PROCESS = "isSingleProcess"

        @JvmStatic
        val instance: IpcLauncher by lazy { IpcLauncher() }
    }

    /** The transition the applet screen plays when it opens (and, reversed, when it goes back). */
    @Volatile
    var activityTransitionAnim: Anim? = null

    /**
     * In component mode no screen is opened: the applet is hosted as a View of the caller's
     * activity, whose holder [componentCallback] receives.
     */
    fun launch(
        context: Context,
        appInfo: FinAppInfo,
        error: Error? = null,
        isSingleTask: Boolean,
        isSingleProcess: Boolean,
        enableMultiSameApplet: Boolean,
        callback: FinCallback<*>?,
        componentMode: Boolean = false,
        componentCallback: ComponentCallback? = null
    ) {
        // Component mode never reaches the intent path. If the context is not a FragmentActivity,
        // there is no component callback or the SDK has no config, it returns having done nothing,
        // and [callback] is not called.
        if (componentMode) {
            FLog.d(TAG, "launch ${appInfo.appId} in component mode")
            val config = FinAppClient.finAppConfig
            if (context is FragmentActivity && componentCallback != null && config != null) {
                FinAppEnv.setup(config, isSingleTask)
                val host = HostManager.createHost(context, appInfo, isSingleTask, isSingleProcess, null, error,
                    gSon.toJson(config), gSon.toJson(appInfo), componentCallback)
                host.onReady()
                // Each call gets a new random id, so two components of the same applet get
                // different holder ids.
                componentCallback.onComponentCreated(ComponentHolder(host.getHostView(), UUID.randomUUID().toString()))
            }
            return
        }
        // The registry is only consulted when no error screen is asked for and a second copy is
        // not allowed. When several records match, the latest registered one is used.
        val running = if (error == null && !enableMultiSameApplet) IpcRegistry.instance.findByAppId(appInfo.appId) else null
        if (running != null) {
            FLog.d(TAG, "launch ${appInfo.appId}: already running, moved to front")
            // If moveTaskToFront throws, it falls through and opens a new screen. Success is
            // reported here only when the existing task was moved.
            try {
                running.callback.moveTaskToFront()
                callback?.onSuccess(null)
                return
            } catch (e: Exception) {
                FLog.e(TAG, "moveTaskToFront", e)
            }
        }
        val intent = Intent(context, FinAppHomeActivity::class.java)
            .putExtra(EXTRA_FIN_APP_INFO, gSon.toJson(appInfo))
            .putExtra(EXTRA_FIN_APP_CONFIG, gSon.toJson(FinAppClient.finAppConfig))
            .putExtra(EXTRA_SESSION_ID, UUID.randomUUID().toString())
            .putExtra(EXTRA_SINGLE_TASK, isSingleTask)
            .putExtra(EXTRA_SINGLE_PROCESS, isSingleProcess)
        if (error != null) {
            intent.putExtra(EXTRA_ERROR, gSon.toJson(error))
        }
        if (!isSingleTask) {
            // The applet owns its own task, one per start when several may run.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
            if (enableMultiSameApplet) {
                intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
            }
        } else if (context !is Activity) {
            // On Android, starting an activity from a non-Activity context needs
            // FLAG_ACTIVITY_NEW_TASK. From an Activity, the single-task screen joins the caller's
            // task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        // The volatile field is read once, so the null check and its use see the same value. The
        // override applies only to an Activity, right after its startActivity.
        val anim = activityTransitionAnim
        if (anim != null && context is Activity) {
            context.overridePendingTransition(anim.enterAnim, anim.exitAnim)
        }
    }
}
