/*
 * When the config's authDescStrategy is 2, checks that at least one requested scope has a
 * description. The description comes from the app JSON "permission" object or from the stored
 * privacy setting. If no scope has one, the chain ends with allow false; otherwise the request
 * passes on. Scopes without a description are marked DISALLOW in place on the request's beans, and
 * later nodes see that change.
 */
package com.syvonix.lib.applet.modules.applet_scope.chain.node

import android.app.Application
import android.content.Context
import com.syvonix.lib.applet.cache.DomainCrtDatabase
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainParam
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainResult
import com.syvonix.lib.applet.modules.ext.isNullOrEmpty
import com.syvonix.lib.applet.rest.model.PrivacySetting
import org.json.JSONObject

class ScopeAuthStrategyChainNode : AbsScopeChainNode() {

    override fun process(param: ScopeRequestChainParam) {
        val authDescStrategy = param.finAppConfig.authDescStrategy
        if (!isForbiddenStrategy(authDescStrategy)) { // not forbidden
            this.nextNode?.process(param)
            return
        }
        // Offline applets skip the stored privacy setting, so only the app JSON can supply
        // descriptions.
        val privacySetting: PrivacySetting? = if (param.finAppInfo.isOfflineApplet) {
            null
        } else {
            DomainCrtDatabase.getInstance(param.activity.applicationContext as Application).privacySettingStore.get(param.finAppInfo.appId) as PrivacySetting?
        }

        // Also called for its side effect: beans with no description are set to DISALLOW on
        // param.scopeRequest before the next node runs.
        val noForbiddenScopes = getNotForbiddenScope(param.activity, param.scopeRequest, privacySetting, param.finAppInfo.appJson)

        if (noForbiddenScopes.isEmpty()) {
            disAllowAll(param)
            return
        }

        this.nextNode?.process(param)
    }

    /**
     * Ends the chain here and skips the remaining nodes. Only allow is set on the result.
     */
    private fun disAllowAll(param: ScopeRequestChainParam) {
        val chainResult = ScopeRequestChainResult().apply {
            allow = false
        }
        param.chainCallback?.onRequestDone(chainResult)
    }

    companion object {
        private const val TAG = "ScopeAuthStrategyChainNode"

        /**
         * Returns the requested scopes still open to a user choice. The input beans are mutated,
         * not copied.
         */
        fun getNotForbiddenScope(context: Context, scopeRequest: ScopeRequest, privacySetting: PrivacySetting?,
                                 appJson: String?): ArrayList<AppletScopeBean> {
            val requestScopeList = scopeRequest.requestScopeList
            val permissionJson = appJson?.let { JSONObject(it).optJSONObject("permission") }
            // With no privacy setting and the permission object judged null or empty, every
            // requested scope is marked DISALLOW.
            if (privacySetting == null && permissionJson.isNullOrEmpty()) { // empty scope desc
                // disAll
                requestScopeList.forEach {
                    it.status = AppletScopeBean.Status.DISALLOW
                }
            } else {
                requestScopeList.forEach {
                    val id = AppletScopeBean.scopeToPermissionId(it.scope)
                    // The app JSON desc wins, and the privacy setting is consulted only when that
                    // desc is null or empty. For example, a JSON entry for the scope with no
                    // "desc" key yields "", so the setting's text for the scope's permission id is
                    // used.
                    var scopeDesc: String? = permissionJson?.optJSONObject(it.scope)?.optString("desc")
                    if (scopeDesc.isNullOrEmpty() && privacySetting != null) {
                        scopeDesc = privacySetting.getPrivacyPermissionShowDesc(context, id)
                    }
                    if (scopeDesc.isNullOrEmpty()) {
                        it.status = AppletScopeBean.Status.DISALLOW
                    }
                }
            }
            // 只留下待选择允许或不允许的权限
            return requestScopeList.filter {
                // Beans that were already DISALLOW before this call are excluded as well.
                it.status != AppletScopeBean.Status.DISALLOW
            }.toCollection(ArrayList())

        }

        fun isForbiddenStrategy(authDescStrategy: Int): Boolean {
            // Only the value 2 triggers the description check; any other value forwards the
            // request unchanged.
            return authDescStrategy == 2
        }

    }

}
