package com.syvonix.lib.applet.main

import android.content.Intent
import android.os.Bundle
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.ipc.IpcLauncher
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.orientation.page.PageOrientationObserver

/**
 * The applet screen. It reads the applet info, the SDK config and an optional start error from
 * its intent (put there by IpcLauncher), sets up the applet environment and hands everything else
 * to its [AppHost].
 */
open class FinAppHomeActivity : BaseActivity() {

    var appHost: AppHost? = null
        private set

    fun getHost(): Host = appHost!!

    /** The host through which the applet's calls reach the main process. */
    fun getAppletContainer(): Host = getHost()

    /** The host the applet's dialogs are made for (their window is this screen). */
    fun getDialogContext(): Host = getHost()

    override fun onCreate(savedInstanceState: Bundle?) {
        val config = gSon.fromJson(intent.getStringExtra(IpcLauncher.EXTRA_FIN_APP_CONFIG), FinAppConfig::class.java)
        val isSingleTask = intent.getBooleanExtra(IpcLauncher.EXTRA_SINGLE_TASK, false)
        if (config != null) {
            FinAppEnv.setup(config, isSingleTask)
        }
        super.onCreate(savedInstanceState)
        val info = gSon.fromJson(intent.getStringExtra(IpcLauncher.EXTRA_FIN_APP_INFO), FinAppInfo::class.java) ?: FinAppInfo()
        val error = intent.getStringExtra(IpcLauncher.EXTRA_ERROR)?.let { gSon.fromJson(it, Error::class.java) }
        val host = AppHost(
            this,
            info,
            isSingleTask,
            intent.getBooleanExtra(IpcLauncher.EXTRA_SINGLE_PROCESS, true),
            null,
            error
        )
        appHost = host
        setContentView(host.getHostView())
        // The screen's orientation follows each page's pageOrientation. The activity's lifecycle
        // registry has passed its ON_CREATE by now, so the observer's first check is run here.
        PageOrientationObserver(host).run { register(); onCreate() }
        host.start()
    }

    fun requestOrientation(orientation: Int) {
        requestedOrientation = orientation
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        appHost?.handleNewIntent(intent, false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        appHost?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        val host = appHost
        if (host == null || !host.onBackPressed()) {
            super.onBackPressed()
        }
    }
}
