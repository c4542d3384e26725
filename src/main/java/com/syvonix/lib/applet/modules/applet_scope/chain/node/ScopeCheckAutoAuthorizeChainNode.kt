/*
 * Short-circuits the chain when the global config auto-authorizes applets. Each requested scope is
 * set to ALLOW and saved through the scope manager. The callback then gets param.allow, and no
 * later node runs. Otherwise the request is simply forwarded.
 */
package com.syvonix.lib.applet.modules.applet_scope.chain.node

import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainParam
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainResult

class ScopeCheckAutoAuthorizeChainNode : AbsScopeChainNode() {

    override fun process(param: ScopeRequestChainParam) {
        if (!FinAppEnv.finAppConfig.isAppletAutoAuthorize) {
            this.nextNode?.process(param)
        } else {
            param.scopeRequest.requestScopeList.forEach {
                it.status = AppletScopeBean.Status.ALLOW
                param.scopeManager.updateAppletScope(it)
            }
            val chainResult = ScopeRequestChainResult().apply {
                // This reports the allow value earlier nodes left on param, not a fresh true.
                allow = param.allow
            }
            param.chainCallback?.onRequestDone(chainResult)
        }
    }

}
