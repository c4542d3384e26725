/*
 * Holds the chain's outcome, false until set; requestScope passes allow to its callback.
 */
package com.syvonix.lib.applet.modules.applet_scope.chain

/**
 * 链式调用的结果：所请求的权限是否全部允许
 */
class ScopeRequestChainResult {
    var allow: Boolean = false
}
