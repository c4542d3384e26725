/*
 * Builds the service-level API registry for one host and routes the service engine's calls into
 * it. Construction fills an ApisManager in a fixed order: the Context-only APIs it adds itself,
 * the host-based APIs in init, any reflectively found plug-ins, then the remaining built-ins.
 * Because a name maps to the last API registered for it, that order decides which class answers a
 * shared name. handleSyncEvent returns a reply directly, and handleEvent hands a completed reply
 * to the bridge.
 */
package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.api.manage.EventReportApi
import com.syvonix.lib.applet.api.manage.FavoriteApi
import com.syvonix.lib.applet.api.manage.ManageAppletApi
import com.syvonix.lib.applet.api.nfc.NfcModule
import com.syvonix.lib.applet.api.vconsole.VConsoleApi
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.jsbridge.IJSBridge
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.Event

/**
 * The service-level API dispatch: the calls of the service JS engine reach the registered API
 * classes, and each answer goes back through the engine's bridge as
 * ServiceJSBridge.invokeCallbackHandler(callbackId, answer).
 */
class ApiManager(val host: Host) {

    /**
     * Declared before the init block, so it exists (with its own four Context-only APIs
     * registered) when init runs.
     */
    val apisManager: ApisManager = ApisManager(host.activity, host.appId)

    init {
        // Each registerApi also calls the API's onCreate right away, so every API below is created
        // in this order.
        apisManager.registerApi(ManageAppletApi(host))
        apisManager.registerApi(EventReportApi(host))
        apisManager.registerApi(FavoriteApi(host))
        apisManager.registerApi(NfcModule(host))
        apisManager.registerApi(VConsoleApi(host))
        apisManager.registerApi(com.syvonix.lib.applet.api.manage.NavigateApi(host))
        apisManager.registerApi(com.syvonix.lib.applet.api.manage.PageNavigateApi(host))
        apisManager.registerApi(com.syvonix.lib.applet.api.subscribe.SubscribeApi(host))
        apisManager.registerApi(com.syvonix.lib.applet.api.location.LocationUpdateApi(host))
        registerPlugins()
    }

    /**
     * The plug-in module (location, recording, Bluetooth) is optional, so its manager is looked up
     * by class name, as LocationClientLoader does; without it no plug-in API is registered.
     */
    @Suppress("UNCHECKED_CAST")
    private fun registerPlugins() {
        // A missing class is the only failure caught here; any other reflection error propagates
        // out of the constructor.
        try {
            val client = Class.forName("com.syvonix.mop.plugins.client.FinPluginClient")
            // Reads the static INSTANCE field, which holds a Kotlin object's single instance, so
            // null is passed as the receiver.
            val instance = client.getField("INSTANCE").get(null)
            val manager = client.getMethod("getPluginManager").invoke(instance)
            // Looks the method up on the manager's runtime class, because its type is unknown at
            // compile time; it is given this Host.
            val plugins = manager.javaClass.getMethod("getPlugins", Host::class.java).invoke(manager, host)
            // The cast checks only that the result is a List; its elements are used as IApi when
            // registerApi calls apis() on each.
            apisManager.registerApis(plugins as List<IApi>)
        } catch (e: ClassNotFoundException) {
            FLog.d("ApiManager", "no plug-in module")
        }
        // Registered after the plug-ins, so a built-in with the same name as a plug-in API
        // replaces it in the map.
        apisManager.registerApi(com.syvonix.lib.applet.api.media.ImageModule(host))
        apisManager.registerApi(com.syvonix.lib.applet.api.media.ImageInfoApi(host))
        apisManager.registerApi(com.syvonix.lib.applet.api.media.MediaModule(host))
        apisManager.registerApi(com.syvonix.lib.applet.api.media.AudioModule(host))
        apisManager.registerApi(com.syvonix.lib.applet.api.media.InnerAudioApi(host))
        apisManager.registerApi(com.syvonix.lib.applet.api.media.InvokeNativeViewApi(host))
        apisManager.registerApi(com.syvonix.lib.applet.api.media.LivePlayerTaskApi(host))
        apisManager.registerApi(com.syvonix.lib.applet.api.media.LivePusherTaskApi(host))
        apisManager.registerApi(com.syvonix.lib.applet.api.device.DeviceInfoApi(host))
        apisManager.registerApi(com.syvonix.lib.applet.api.restart.RestartMiniProgramApi(host))
        apisManager.registerApi(com.syvonix.lib.applet.api.sms.SendSmsApi(host))
        apisManager.registerApi(com.syvonix.lib.applet.api.globalvariables.GlobalVariablesApi(host))
        apisManager.registerApi(com.syvonix.lib.applet.api.userprofile.UserProfileApi(host))
        apisManager.registerApi(com.syvonix.lib.applet.api.domainparams.DomainParamsApi(host.activity, host))
        apisManager.registerApi(com.syvonix.lib.applet.api.domainparams.JssdkConfigApi(host))
        // Kept in locals so TaskAbortApi receives the same three registered instances, not new
        // ones.
        val requestApi = com.syvonix.lib.applet.api.download.RequestApi(host)
        val downloadFileApi = com.syvonix.lib.applet.api.download.DownloadFileApi(host)
        val uploadFileApi = com.syvonix.lib.applet.api.download.UploadFileApi(host)
        apisManager.registerApi(requestApi)
        apisManager.registerApi(downloadFileApi)
        apisManager.registerApi(uploadFileApi)
        apisManager.registerApi(com.syvonix.lib.applet.api.download.TaskAbortApi(host.activity, requestApi, downloadFileApi, uploadFileApi))
        apisManager.registerApi(com.syvonix.lib.applet.api.download.BackgroundFetchModule(host))
        apisManager.registerApi(com.syvonix.lib.applet.api.socket.WebSocketApi(host))
        apisManager.registerApi(com.syvonix.lib.applet.api.tcp.TCPSocketModule(host))
        apisManager.registerApi(com.syvonix.lib.applet.api.udp.UdpSocketApi(host))
        apisManager.registerApi(com.syvonix.lib.applet.api.file.FileApi(host))
        apisManager.registerApi(com.syvonix.lib.applet.api.storage.StorageApi(host))
        apisManager.registerApi(com.syvonix.lib.applet.api.device.ScanCodeApi(host))
        apisManager.registerApi(com.syvonix.lib.applet.api.misc.DebugModeApi(host))
        apisManager.registerApi(com.syvonix.lib.applet.api.misc2.Base64ToTempFileApi(host))
        apisManager.registerApi(com.syvonix.lib.applet.api.misc2.OperateWxDataApi(host))
        apisManager.registerApi(com.syvonix.lib.applet.api.misc2.MenuButtonListApi(host))
        apisManager.registerApi(com.syvonix.lib.applet.api.misc2.ShareAppMessageApi(host))
        apisManager.registerApi(com.syvonix.lib.applet.api.usercrypto.UserCryptoKeyApi(host))
        (host.activity as? com.syvonix.lib.applet.main.FinAppHomeActivity)?.let {
            // Only registered when the activity is a FinAppHomeActivity; otherwise their names
            // answer "not supported".
            apisManager.registerApi(com.syvonix.lib.applet.api.game.DeviceOrientationModule(it))
            apisManager.registerApi(com.syvonix.lib.applet.api.game.FontModule(host))
        }
    }

    /**
     * The answer of a synchronous call, returned to JS as it is; null sends the call the
     * asynchronous way.
     */
    fun handleSyncEvent(event: Event): String? {
        // Null for an unknown name or one whose API is neither a SyncApi nor an ApiRegistry.
        return apisManager.invokeSync(event)
    }

    fun handleEvent(event: Event, bridge: IJSBridge) {
        // The answer arrives on the main thread with its errMsg already completed, for example
        // {"errMsg":"<name>:ok"}; it goes to the page under the event's callbackId, including the
        // "not supported" failure for an unknown name.
        apisManager.invoke(event) { answer ->
            bridge.notifyPage(event.callbackId, answer)
        }
    }
}
