package com.syvonix.lib.applet.modules.applet_scope.chain

import android.support.v4.app.FragmentActivity
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest

/**
 * 链式调用的参数，节点可以自己使用、处理
 */
class ScopeRequestChainParam(
    val activity: FragmentActivity,
    val finAppInfo: FinAppInfo,
    val finAppConfig: FinAppConfig,
    val scopeManager: AppletScopeManager,
    val scopeRequest: ScopeRequest,
    var allow: Boolean = true
) {
    // 整条链式调用的callback
    var chainCallback: IScopeRequestChainCallback? = null
}
