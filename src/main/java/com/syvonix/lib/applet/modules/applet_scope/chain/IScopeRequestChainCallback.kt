package com.syvonix.lib.applet.modules.applet_scope.chain

/**
 * 请求链的callback
 */
interface IScopeRequestChainCallback {
    /**
     * 请求整个链式调用结束。这里可以参考通过类型判断请求后续的处理。
     */
    fun onRequestDone(result: ScopeRequestChainResult)
}
