/*
 * Base for an applet host tied to an activity: it binds the in-package AIDL service, gets
 * lifecycle events from a headless fragment, and routes every server call through
 * invokeAidlServerApi. start must run first, because it creates the lifecycle registry and binds
 * the service. Until onServiceConnected fires, server calls wait in pendingApiCalls. On connection
 * the host registers its callback, notifies the subclass through onServiceReady and replays the
 * queue. If the remote binder dies, the subclass is told and the service is bound again. onDestroy
 * unregisters the callback and unbinds. Subclasses supply page, bridge and IPC behaviour through
 * the abstract members.
 */
package com.syvonix.lib.applet.main.host

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.os.IBinder
import android.os.RemoteException
import android.support.v4.app.FragmentActivity
import android.webkit.ValueCallback
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.ipc.IAppAidlServer
import com.syvonix.lib.applet.ipc.IFinAppCallback
import com.syvonix.lib.applet.ipc.IpcCall
import com.syvonix.lib.applet.ipc.PendingApiCall
import com.syvonix.lib.applet.lifecycle.LifecycleFragment
import com.syvonix.lib.applet.lifecycle.LifecycleObserver
import com.syvonix.lib.applet.lifecycle.LifecycleRegistry
import com.syvonix.lib.applet.lifecycle.LifecycleRegistryOwner
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.log.FLog
import java.util.concurrent.CopyOnWriteArrayList

abstract class HostBase(open val activity: FragmentActivity,
                        finAppInfo: FinAppInfo,
                        private val singleTask: Boolean,
                        private val singleProcess: Boolean,
                        private val extensionApiWhiteList: List<String>?,
                        private val error: Error?
) : LifecycleRegistryOwner, LifecycleObserver {

    companion object {
        private const val TAG = "HostBase"
        private const val LIFECYCLE_HOST_FRAGMENT_TAG = "lifecycle_host_fragment_tag"
    }

    /**
     * Volatile so that a replacement is seen by other threads; appId reads it again on every
     * access.
     */
    @Volatile
    var finAppInfo: FinAppInfo = finAppInfo

    val appId: String
        get() = finAppInfo.appId
    /**
     * Set in onServiceConnected. onDestroy checks isInitialized first, and invokeApi uses it only
     * after isServiceConnected has become true.
     */
    private lateinit var appAidlServer: IAppAidlServer
    private var isClosed: Boolean = false

    /**
     * Decides in invokeAidlServerApi whether a call runs now or waits in the queue.
     */
    @Volatile
    private var isServiceConnected = false

    /**
     * Stays true once any bind has succeeded; onDestroy unbinds only when it is set.
     */
    @Volatile
    private var isServiceBound = false
    /**
     * Set right after the first bind in start; calls queued more than 1000 ms later trigger
     * another bind.
     */
    private var startTime: Long = 0
    val isComponent: Boolean by lazy { this is ComponentHost }
    /**
     * Calls made before the service connects, replayed in order on connection; copy-on-write lets
     * them be added from any thread.
     */
    private var pendingApiCalls: CopyOnWriteArrayList<PendingApiCall> = CopyOnWriteArrayList()

    /**
     * Lazy, so the lifecycle fragment is created on first access.
     */
    override val lifecycleRegistry: LifecycleRegistry by lazy { findOrCreateLifecycleRegistry(this) }

    private val serviceConnection by lazy {
        object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                val aidlServerImpl = IAppAidlServer.Stub.asInterface(service)
                appAidlServer = aidlServerImpl
                // A null binder skips death monitoring but still marks the service connected.
                if (service != null) {
                    try {
                        val recipient = object : IBinder.DeathRecipient {
                            override fun binderDied() {
                                // Unlinks first so this recipient is not left registered on the
                                // dead binder before the new bind.
                                service.unlinkToDeath(this, 0)
                                FLog.d(TAG, "binderDied, Binder remote service once again")
                                onBinderDied()
                                bindAidlService()
                            }
                        }
                        service.linkToDeath(recipient, 0)
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                    }
                }
                // Set before onServiceReady and the replay, so replayed calls run straight away
                // instead of being queued again.
                isServiceConnected = true
                onServiceReady()
                try {
                    // Registers the host callback so the server can call into this host.
                    appAidlServer.registerCallback(finAppCallback)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
                FLog.d(TAG, "onServiceConnected toBeInvokedAidlServerApi : $pendingApiCalls")
                // Takes a snapshot and clears the queue before replaying, so the replayed calls
                // are not seen by this loop a second time.
                val toBeInvokedAidlServerApi = pendingApiCalls.toList()
                pendingApiCalls.clear()
                toBeInvokedAidlServerApi.forEach { pendingApiCall ->
                    // Listener registration calls are not replayed
                    when (pendingApiCall.apiName) {
                        "registerListener", "unregisterListener" -> return@forEach
                        else -> invokeAidlServerApi(pendingApiCall.apiName, pendingApiCall.api)
                    }
                }
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                isServiceConnected = false
                FLog.d(TAG, "onServiceDisconnected")
            }

        }
    }

    private val finAppCallback: IFinAppCallback by lazy { HostFinAppCallback(this, finAppInfo) }

    protected abstract fun onBinderDied()

    protected abstract fun onServiceReady()

    protected abstract fun requestAppData(type: String, callback: FinSimpleCallback<String>)

    protected abstract fun sendServiceEvent(event: String, params: String)

    abstract fun sendToServiceJSBridge(event: String, params: String, viewId: Int? = null, valueCallback: ValueCallback<String>? = null)

    abstract fun evaluateServiceJavascript(value: ValueCallback<String>)

    protected abstract fun dispatchWebEvent(event: String, params: String)

    abstract fun sendToWebJSBridge(event: String, params: String, viewId: Int, valueCallback: ValueCallback<String>? = null)

    abstract fun getAppConfigOrNull(): AppConfig?

    abstract val appConfig: AppConfig

    abstract fun evaluateJavascript(value: ValueCallback<String>)

    abstract fun closeApplet(force: Boolean = false)

    protected abstract fun dispatchIpcCall(call: IpcCall)

    protected abstract fun dispatchIpcCallWithResult(call: IpcCall, fallback: () -> Unit)

    abstract val finAppConfig: FinAppConfig

    abstract fun capturePicture(snapShotWholePage: Boolean, onGet: (Bitmap?) -> Unit)

    abstract fun invokeCallback(call: FinCallback<Any>)

    abstract fun moveTaskToFront()


    fun getLaunchError(): Error? = error
    protected fun getExtensionApiWhiteList(): List<String>? = extensionApiWhiteList
    fun isSingleProcess(): Boolean = singleProcess
    fun isSingleTask(): Boolean = singleTask

    /**
     * Once set to true, invokeAidlServerApi drops calls instead of running or queuing them.
     */
    fun setClosed(closed: Boolean) {
        isClosed = closed
    }

    /**
     * Host的初始化工作
     */
    open fun start() {
        // Reading the lazy property creates the fragment and registers this observer before the
        // service is bound.
        lifecycleRegistry // trigger init
        bindAidlService()
        startTime = System.currentTimeMillis()
    }

    /**
     * Final and empty, so subclasses cannot add work at creation; setup belongs in start.
     */
    final override fun onCreate() {
    }


    override fun onDestroy() {
        // The server exists only after a connection, so a host destroyed before connecting skips
        // unregistering.
        if (this::appAidlServer.isInitialized) {
            appAidlServer.run {
                // Unregisters only while the remote binder is alive, because a dead binder cannot
                // take the call.
                if (asBinder().isBinderAlive) {
                    try {
                        this@HostBase.appAidlServer.unregisterCallback(finAppCallback)
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                    }
                }
            }
        }
        if (isServiceBound) {
            // The flag is cleared before unbinding, so a second onDestroy does not unbind twice.
            isServiceBound = false
            activity.unbindService(serviceConnection)
        }
    }

    private fun findOrCreateLifecycleRegistry(observer: LifecycleObserver): LifecycleRegistry {
        val fragmentManager = activity.supportFragmentManager
        // Reuses the fragment found by tag, so hosts on the same activity share one registry and
        // each adds itself as an observer.
        val fragment = fragmentManager.findFragmentByTag(LIFECYCLE_HOST_FRAGMENT_TAG)
        val lifecycleFragment = fragment as? LifecycleFragment
        return if (lifecycleFragment == null) {
            val newFragment = LifecycleFragment()
            // The observer is added before the commit, so it gets the fragment's first lifecycle
            // events.
            newFragment.lifecycleRegistry.addObserver(observer)
            // A synchronous commit makes the fragment exist on return, and the state-loss variant
            // still works after the activity has saved its state.
            fragmentManager.beginTransaction().add(newFragment, LIFECYCLE_HOST_FRAGMENT_TAG).commitNowAllowingStateLoss()
            newFragment.lifecycleRegistry
        } else {
            lifecycleFragment.lifecycleRegistry.apply { addObserver(observer) }
        }
    }

    /**
     * 绑定AIDL服务
     */
    private fun bindAidlService() {
        FLog.d(TAG, "bindService")
        val packageName = activity.packageName
        val serviceIntent = Intent(activity, FinAppAIDLService::class.java)
                .setPackage(packageName)
                .setAction("$packageName.action.APP_AIDL_SERVER")
        // The OR keeps the flag true after a failed rebind, so an earlier successful binding is
        // still unbound in onDestroy.
        isServiceBound = activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE) || isServiceBound
    }

    /**
     * AIDL服务方法，会根据isServiceConnected进行调用的判断
     */
    fun invokeAidlServerApi(apiName: String, api: IAppAidlServer.() -> Any?) {
        if (isClosed) {
            return
        }
        if (!isServiceConnected) {
            FLog.d(TAG, "invokeAidlServerApi $apiName isServiceConnected:false")
        }
        // Example: with startTime at 0, a call at 500 ms is only queued, while a call at 1500 ms
        // is queued and also binds again.
        val addToPending: () -> Unit = {
            pendingApiCalls.add(PendingApiCall(apiName, api))
            //startTime：Service连接开始的时间
            if (System.currentTimeMillis() - startTime > 1000) {
                bindAidlService()
            }
        }
        val invokeApi: () -> Unit = {
            FLog.d(TAG, "invokeAidlServerApi $apiName invoked")
            try {
                // Checks binder liveness before calling; a dead binder only logs a warning, and
                // the call is not queued.
                if (appAidlServer.asBinder().isBinderAlive) {
                    api.invoke(appAidlServer)
                } else {
                    FLog.w(TAG, "invokeAidlServerApi:$apiName, Binder is dead")
                }
            } catch (e: Exception) {
                FLog.e(TAG, "invokeAidlServerApi:$apiName", e)
            }
        }
        if (isServiceConnected) {
            invokeApi()
        } else {
            addToPending()
        }
    }
}
