package com.syvonix.lib.applet.api

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.support.v4.app.FragmentActivity
import com.syvonix.lib.applet.api.device.NetworkTypeApi
import com.syvonix.lib.applet.api.device.PhoneCallApi
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.invoke.ApiRegistry
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

/**
 * The registry of the JS API classes of one applet screen: each class is registered under the
 * names of its apis(), a call is sent to the class registered for its name, and the screen's
 * lifecycle is forwarded to every class. A name nobody registered answers "<api>:fail not
 * supported".
 *
 * The classes that need only a Context are registered here; the service level (ApiManager) and the
 * page level (WebApisManager) add the classes built on the host.
 */
open class ApisManager(val activity: FragmentActivity, private val appId: String?) {

    private val apis = LinkedHashMap<String, IApi>()

    /**
     * The API and callback of each startActivityForResult, so the result goes back to them.
     */
    private val pendingResults = HashMap<Int, Pair<IApi, ICallback>>()

    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        registerApi(NetworkTypeApi(activity))
        registerApi(PhoneCallApi(activity))
        registerApi(com.syvonix.lib.applet.api.device.VibratorApi(activity))
        registerApi(com.syvonix.lib.applet.api.download.LocalIpApi(activity))
    }

    fun registerApi(api: IApi) {
        api.apis().forEach { apis[it] = api }
        api.onCreate()
    }

    fun registerApis(list: List<IApi>) {
        list.forEach { registerApi(it) }
    }

    fun getApi(name: String?): IApi? = if (name == null) null else apis[name]

    fun isApiSupported(name: String?): Boolean = getApi(name) != null

    fun getApiNames(): Set<String> = apis.keys

    private fun registeredApis(): Set<IApi> = apis.values.toSet()

    /**
     * Runs a synchronous call; null when the API has no synchronous answer (the call then goes the
     * asynchronous way) or nobody registered the name.
     */
    fun invokeSync(event: Event): String? {
        val name = event.name ?: return null
        return when (val api = apis[name]) {
            is SyncApi -> api.invoke(name, parseParams(event.params))
            is ApiRegistry -> api.invokeSync(name, event.params.orEmpty())
            else -> null
        }
    }

    /**
     * Runs an asynchronous call; its answer, completed to "<api>:ok" / "<api>:fail <reason>", is
     * handed to answer on the main thread.
     */
    fun invoke(event: Event, answer: (String) -> Unit) {
        val callback = DispatchCallback(event, answer)
        val name = event.name
        val api = getApi(name)
        if (name == null || api == null) {
            FLog.w(TAG, "api not supported: $name")
            callback.fail("not supported")
            return
        }
        try {
            if (api is ApiRegistry) {
                api.invokeAsync(name, event.params.orEmpty(), callback)
            } else {
                api.invoke(appId, name, parseParams(event.params), callback)
            }
        } catch (e: Throwable) {
            FLog.e(TAG, "invoke $name failed", e)
            callback.fail(e.message ?: e.javaClass.simpleName)
        }
    }

    private fun parseParams(params: String?): JSONObject {
        return try {
            if (params.isNullOrBlank()) JSONObject() else JSONObject(params)
        } catch (e: Exception) {
            JSONObject()
        }
    }

    fun onStart() = registeredApis().forEach { it.onStart() }

    fun onResume() = registeredApis().forEach { it.onResume() }

    fun onPause() = registeredApis().forEach { it.onPause() }

    fun onStop() = registeredApis().forEach { it.onStop() }

    fun onDestroy() {
        registeredApis().forEach { it.onDestroy() }
        pendingResults.clear()
    }

    fun onNewIntent(intent: Intent) = registeredApis().forEach { it.onNewIntent(intent) }

    /**
     * A result asked for through a dispatcher callback goes to the API that asked with its
     * callback; any other result goes to every API with the given callback.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback?) {
        val pending = pendingResults.remove(requestCode)
        if (pending != null) {
            pending.first.onActivityResult(requestCode, resultCode, data, pending.second)
        } else {
            registeredApis().forEach { it.onActivityResult(requestCode, resultCode, data, callback) }
        }
    }

    /**
     * The callback handed to the API of one call. It knows the event it answers, so a reply whose
     * errMsg is missing or holds only a reason is completed to "<api>:ok" / "<api>:fail <reason>".
     */
    private inner class DispatchCallback(
        private val event: Event,
        private val answer: (String) -> Unit
    ) : ICallback {

        private val name = event.name

        override fun onSuccess(result: JSONObject?) {
            val json = result ?: JSONObject()
            if (json.optString("errMsg").isEmpty()) {
                json.put("errMsg", "$name:ok")
            }
            reply(json)
        }

        override fun onFail(result: JSONObject?) {
            val json = result ?: JSONObject()
            val msg = json.optString("errMsg")
            when {
                msg.isEmpty() -> json.put("errMsg", "$name:fail")
                !msg.startsWith("$name:") -> json.put("errMsg", "$name:fail $msg")
            }
            reply(json)
        }

        override fun onFail() {
            onFail(null)
        }

        @Deprecated("a cancel is reported as a failure")
        override fun onCancel() {
            onFail(apiMsg("cancel"))
        }

        @Deprecated("a cancel is reported as a failure")
        override fun onCancel(result: JSONObject?) {
            onFail(result ?: apiMsg("cancel"))
        }

        override fun startActivity(intent: Intent) {
            activity.startActivity(intent)
        }

        override fun startActivityForResult(intent: Intent, requestCode: Int) {
            getApi(name)?.let { pendingResults[requestCode] = Pair(it, this) }
            activity.startActivityForResult(intent, requestCode)
        }

        override fun getEvent(): Event = event

        private fun reply(json: JSONObject) {
            val text = json.toString()
            if (Looper.myLooper() == Looper.getMainLooper()) {
                answer(text)
            } else {
                mainHandler.post { answer(text) }
            }
        }
    }

    companion object {
        private const val TAG = "ApisManager"
    }
}
