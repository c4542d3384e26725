package com.syvonix.lib.applet.main.state

import android.support.v4.app.FragmentActivity
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.main.FinContext
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.load.LoadController
import com.syvonix.lib.applet.main.loader.AppletController

/**
 * A state (or step) of the applet launch state machine: entered, started and left on its host,
 * with the host's parts at hand under the names the states use. main.launch.BaseApplet and
 * main.download.AppletLaunchStage are this class.
 */
abstract class BaseApplet(val host: Host) : AppletState {

    open fun onEnter() {}

    open fun onExit() {}

    open fun onStart() {}

    open fun onLaunchStart() {}

    fun host(): Host = host

    val activity: FragmentActivity get() = host.activity
    val hostActivity: FragmentActivity get() = host.activity
    fun activity(): FragmentActivity = host.activity

    val finAppInfo: FinAppInfo get() = host.finAppInfo
    val appInfo: FinAppInfo get() = host.finAppInfo
    fun finAppInfo(): FinAppInfo = host.finAppInfo

    val finAppConfig: FinAppConfig get() = host.finAppConfig
    val appConfig: FinAppConfig get() = host.finAppConfig

    val finStoreConfig: FinStoreConfig get() = host.finStoreConfig
    val storeConfig: FinStoreConfig get() = host.finStoreConfig

    val finContext: FinContext get() = host.finContext
    val lifecycleCallback: FinContext get() = host.finContext
    fun appLaunchRecord(): FinContext = host.finContext

    val controller: AppletController get() = host.appletController
    val appletController: AppletController get() = host.appletController

    val launchState: LoadController get() = host.appletController.loadController
    fun loadController(): LoadController = host.appletController.loadController

    val appletUpdateHandler get() = loadController()
    fun appletUpdateHandler() = loadController()

    val appletInfoRequester get() = loadController().appletInfoRequester
    val packageDownloader get() = loadController().appletCache
    val downloadConfig get() = loadController().downloadConfig

    val pageStack get() = (host as? AppHost)?.pageStack

    fun loadingPage() = host.loadingView

    fun hideLoadingPage() = host.hideLoadingPage()

    val capsuleContainer get() = (host as? AppHost)?.capsuleView
    val capsuleView get() = (host as? AppHost)?.capsuleView
    fun capsuleView() = (host as? AppHost)?.capsuleView

    fun reloadApplet() = host.reloadApplet()

    fun startApplet(applet: com.syvonix.lib.applet.db.entity.FinApplet) = controller.setApplet(applet)

    /**
     * Runs [action] on the UI thread for [finAppInfo]: the starters fill in the host's own info,
     * which the host takes on in start.
     */
    fun openAppletWith(finAppInfo: FinAppInfo, action: () -> Unit) {
        activity.runOnUiThread {
            action()
        }
    }
}
