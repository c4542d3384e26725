package com.syvonix.lib.applet.modules.applet_scope

import android.content.Context
import android.content.SharedPreferences
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.chain.IScopeRequestChainCallback
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainParam
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainProcessor
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainResult
import com.syvonix.lib.applet.modules.applet_scope.chain.node.PrivacyRequestScopeStatus
import com.syvonix.lib.applet.modules.applet_scope.chain.node.ScopeAuthStrategyChainNode
import com.syvonix.lib.applet.modules.applet_scope.chain.node.ScopeCheckAutoAuthorizeChainNode
import com.syvonix.lib.applet.modules.applet_scope.chain.node.ScopeFilterChainNode
import com.syvonix.lib.applet.modules.applet_scope.chain.node.ScopeRequestChainNode
import com.syvonix.lib.applet.modules.auth.constant.AuthEnum
import com.syvonix.lib.applet.rest.model.PrivacySetting
import com.syvonix.lib.applet.sdk.api.IAuthRequestHandler
import com.syvonix.lib.applet.sdk.api.IScopeStatusChangeHandler

/**
 * 小程序权限（scope）管理：请求、记录与查询一个小程序的授权结果。
 * The decisions are kept in the applet's scope SharedPreferences (key scope, value Status name).
 */
class AppletScopeManager(private val context: Context, private val appId: String) {

    interface AppletScopeListener {
        fun onScopeChanged(scopeBean: AppletScopeBean)
    }

    companion object {

        /**
         * The applet's local storage preferences of one user; empty without an appId.
         * Begins with the appId, so the applet's preference files can be found by it.
         */
        @JvmStatic
        fun getLocalPreferenceName(appId: String, userId: String): String {
            if (appId.isBlank()) {
                return ""
            }
            return "${appId}_$userId"
        }

        /**
         * The scope preferences beside a local storage preferences name.
         */
        @JvmStatic
        fun getScopePreferenceName(localName: String): String {
            return "${localName}_scope"
        }
    }

    private val userId: String
        get() = if (FinAppEnv.isAppletProcess) {
            FinAppEnv.finAppConfig.userId
        } else {
            FinAppClient.finAppConfig?.userId
        }.orEmpty()

    private val preferences: SharedPreferences
        get() = context.getSharedPreferences(
            getScopePreferenceName(getLocalPreferenceName(appId, userId)),
            Context.MODE_PRIVATE
        )

    private var scopeChangeListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    private val finAppInfo: FinAppInfo?
        get() = (FinAppEnv.getAppletActivity(appId) as? FinAppHomeActivity)?.getHost()?.finAppInfo

    /**
     * Asks for the request's scopes through the chain: filter the decided ones, the description
     * strategy, auto-authorise, then one dialog per scope. callback gets whether all are allowed.
     */
    fun requestScope(host: Host, request: ScopeRequest, callback: (Boolean) -> Unit) {
        val param = ScopeRequestChainParam(
            host.activity,
            host.finAppInfo,
            host.finAppConfig,
            this,
            request
        )
        param.chainCallback = object : IScopeRequestChainCallback {
            override fun onRequestDone(result: ScopeRequestChainResult) {
                callback(result.allow)
            }
        }
        val processor = ScopeRequestChainProcessor()
        processor.addNode(ScopeFilterChainNode())
        processor.addNode(ScopeAuthStrategyChainNode())
        processor.addNode(ScopeCheckAutoAuthorizeChainNode())
        processor.addNode(ScopeRequestChainNode())
        // The last node shows dialogs.
        host.activity.runOnUiThread { processor.start(param) }
    }

    /**
     * Tells the host's auth result handler, if one is set, the outcome for a scope or an Android
     * permission.
     */
    fun authResultCallback(scope: String, granted: Boolean) {
        val handler = FinAppProcessClient.authResultHandler ?: return
        val info = finAppInfo ?: return
        handler.onAuthResult(context, info, AuthEnum.getAuthEnumFromValue(scope), granted)
    }

    /**
     * Stores the bean's decision (a null status forgets it) and tells the host's scope status
     * change handler.
     */
    fun updateAppletScope(bean: AppletScopeBean) {
        preferences.edit().putString(bean.scope, bean.status?.name).apply()
        IScopeStatusChangeHandler.getInstance(context)
            ?.onScopeStatusChange(context, appId, bean.scope, bean.status)
    }

    private fun getStatus(scope: String): AppletScopeBean.Status? {
        val name = preferences.getString(scope, null) ?: return null
        return try {
            AppletScopeBean.Status.valueOf(name)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /**
     * The scopes with a stored decision, internal ones first. With combineLocation the two
     * location scopes come as one scope.userLocation bean holding the combined status.
     */
    fun getAppletScopeList(combineLocation: Boolean): List<AppletScopeBean> {
        val list = preferences.all.keys
            .mapNotNull { scope -> getStatus(scope)?.let { AppletScopeBean(scope, it) } }
            .sortedBy {
                val index = AppletScopeBean.INTERNAL_SCOPE_LIST.indexOf(it.scope)
                if (index < 0) Int.MAX_VALUE else index
            }
            .toMutableList()
        if (combineLocation && list.any { it.isLocationScope }) {
            val index = list.indexOfFirst { it.isLocationScope }
            val status = AppletScopeBean.getCombineLocationScopeStatus(list)
            list.removeAll { it.isLocationScope }
            list.add(index, AppletScopeBean(AppletScopeBean.SCOPE_USER_LOCATION, status))
        }
        return list
    }

    /**
     * Sorts the requested scopes by the privacy setting's effective type: asked once, or on
     * every request. Scopes the setting does not declare are in neither list.
     */
    fun getPrivacyRequestScopeStatus(request: ScopeRequest, privacySetting: PrivacySetting?): PrivacyRequestScopeStatus {
        val requestOnce = mutableListOf<String>()
        val alwaysRequest = mutableListOf<String>()
        request.requestScopeList.forEach { bean ->
            val id = AppletScopeBean.scopeToPermissionId(bean.scope)
            val permission = privacySetting?.privacyPermissionList?.find { it.permissionId == id }
                ?: return@forEach
            if (permission.requestOnce()) {
                requestOnce.add(bean.scope)
            } else if (permission.alwaysRequest()) {
                alwaysRequest.add(bean.scope)
            }
        }
        return PrivacyRequestScopeStatus(requestOnce, alwaysRequest)
    }

    /**
     * Lets the host's auth request handler, if one is set, allow or refuse the scopes before the
     * dialog; without one everything may go on.
     */
    fun preRequestAuth(scopes: Array<String>, callback: (Boolean) -> Unit) {
        val handler = FinAppProcessClient.authRequestHandler
        val info = finAppInfo
        if (handler == null || info == null) {
            callback(true)
            return
        }
        preRequestAuth(handler, info, scopes, 0, callback)
    }

    private fun preRequestAuth(
        handler: IAuthRequestHandler,
        info: FinAppInfo,
        scopes: Array<String>,
        index: Int,
        callback: (Boolean) -> Unit
    ) {
        if (index >= scopes.size) {
            callback(true)
            return
        }
        val auth = AuthEnum.getAuthEnumFromValue(scopes[index])
        handler.onAuthRequest(context, info, auth, object : IAuthRequestHandler.IAuthRequestCallback {
            override fun allowAuthRequest(preAllow: Boolean) {
                if (preAllow) {
                    preRequestAuth(handler, info, scopes, index + 1, callback)
                } else {
                    callback(false)
                }
            }
        })
    }

    /**
     * Whether the stored decision for the bean's scope allows it; asks nothing.
     */
    fun isAllowed(bean: AppletScopeBean): Boolean {
        return AppletScopeBean(bean.scope, getStatus(bean.scope)).isAllow()
    }

    /**
     * Reports every stored change of this applet's scopes (from any manager of it in this
     * process) until unregisterScopeChange.
     */
    fun registerScopeChange(listener: AppletScopeListener) {
        unregisterScopeChange()
        val spListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key != null) {
                listener.onScopeChanged(AppletScopeBean(key, getStatus(key)))
            }
        }
        // SharedPreferences keeps listeners weakly, so this manager holds it.
        scopeChangeListener = spListener
        preferences.registerOnSharedPreferenceChangeListener(spListener)
    }

    fun unregisterScopeChange() {
        scopeChangeListener?.let {
            preferences.unregisterOnSharedPreferenceChangeListener(it)
        }
        scopeChangeListener = null
    }
}
