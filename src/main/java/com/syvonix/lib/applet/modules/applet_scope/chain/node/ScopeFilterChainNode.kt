/*
 * Removes from the request the scopes that need no new prompt. It uses the scope manager's stored
 * scopes and the privacy setting's once/always name lists. Each removed stored scope folds its
 * saved decision into param.allow. If nothing is left, the chain ends with that value; otherwise
 * the trimmed list replaces the request's list and the next node runs.
 */
package com.syvonix.lib.applet.modules.applet_scope.chain.node

import android.app.Application
import com.syvonix.lib.applet.cache.DomainCrtDatabase
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainParam
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainResult
import com.syvonix.lib.applet.rest.model.PrivacySetting

class ScopeFilterChainNode : AbsScopeChainNode() {

    override fun process(param: ScopeRequestChainParam) {

        val requestScopeName = getPrivacyRequestScopeStatus(param)
        val alwaysRequestScopeNames = requestScopeName.alwaysRequestScopeNames
        val requestOnceScopeNames = requestScopeName.requestOnceScopeNames

        // 如果alwaysRequest为true，同时没有requestOnce权限，走这里
        // 如果alwaysRequest为true，并且requestOnce不为空，继续逻辑
        if (param.scopeRequest.alwaysRequest && requestOnceScopeNames.isEmpty()) {
            this.nextNode?.process(param)
            return
        }
        // Location scopes are also judged by the combined status of all stored location scopes.
        val appletScopeList = param.scopeManager.getAppletScopeList(false)
        val combineLocationScopeStatus = AppletScopeBean.getCombineLocationScopeStatus(appletScopeList)
        // Works on a copy, so the request's own list changes only when the chain continues.
        val authRequestScopeList = param.scopeRequest.requestScopeList.toMutableList()
        val iterator: MutableListIterator<AppletScopeBean> = authRequestScopeList.listIterator()
        // 去掉已经注册过的权限
        while (iterator.hasNext()) {
            val bean = iterator.next()
            val appletScope: AppletScopeBean? = appletScopeList.find { it.scope == bean.scope }
            if (appletScope != null) { // 已经注册过的权限
                val scope = bean.scope
                // Always-requested names stay even when already stored, so the user is asked
                // again.
                if (alwaysRequestScopeNames.contains(scope)) {
                    continue
                }
                if (requestOnceScopeNames.contains(scope)) {
                    // allow is ANDed across every removed stored scope. For example, one stored
                    // scope with isAllow() false makes the final result false even if all the
                    // others allow.
                    param.allow = param.allow && appletScope.isAllow()
                    iterator.remove()
                    continue
                }
                // 非默认总是申请的权限不再重复申请
                if (!ScopeRequest.defaultAlwaysRequestScopeNames.contains(bean.scope)) {
                    param.allow = param.allow && appletScope.isAllow()
                    iterator.remove()
                }
            } else if (bean.isLocationScope && combineLocationScopeStatus.isAtLeastAllowWhenUsing) {
                // 定位组合权限已允许且未设置alwaysRequest时，不再申请定位权限
                if (!alwaysRequestScopeNames.contains(bean.scope)) {
                    // An unstored location scope is dropped without affecting allow.
                    iterator.remove()
                }
            }
        }

        // Every scope is already decided, so the accumulated allow is reported and the chain
        // stops.
        if (authRequestScopeList.isEmpty()) {
            val chainResult = ScopeRequestChainResult().apply {
                allow = param.allow
            }

            param.chainCallback?.onRequestDone(chainResult)
            return
        }

        // The contents are replaced in place, which keeps the same list object for later nodes and
        // callers.
        param.scopeRequest.requestScopeList.clear()
        param.scopeRequest.requestScopeList.addAll(authRequestScopeList)
        this.nextNode?.process(param)
    }

    companion object {

        private const val TAG = "ScopeFilterChainNode"

        /**
         * Unlike the auth strategy node, this lookup runs for offline applets too.
         */
        private fun getPrivacyRequestScopeStatus(param: ScopeRequestChainParam): PrivacyRequestScopeStatus {
            val privacySetting: PrivacySetting? =
                DomainCrtDatabase.getInstance(param.activity.applicationContext as Application).privacySettingStore.get(param.finAppInfo.appId) as PrivacySetting?
            return param.scopeManager.getPrivacyRequestScopeStatus(param.scopeRequest, privacySetting)
        }
    }
}
