/*
 * Base for a singly linked chain of scope-request nodes. Each node's process either ends the
 * request through param's callback or passes the same param to the next node.
 */
package com.syvonix.lib.applet.modules.applet_scope.chain.node

import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainParam
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainResult

abstract class AbsScopeChainNode {
    private var next: AbsScopeChainNode? = null

    val nextNode: AbsScopeChainNode?
        get() = next

    abstract fun process(param: ScopeRequestChainParam)

    /**
     * The result is reported only at the tail of the chain. Otherwise it is dropped, and the next
     * node gets param alone.
     */
    fun callbackOrNext(param: ScopeRequestChainParam, result: ScopeRequestChainResult) {
        if (nextNode == null) {
            param.chainCallback?.onRequestDone(result)
        } else {
            nextNode?.process(param)
        }
    }

    /**
     * Appends recursively at the current tail, so repeated calls link nodes in call order.
     */
    internal fun setNextNode(nextNode: AbsScopeChainNode?) {
        if (next == null) {
            next = nextNode
        } else {
            next?.setNextNode(nextNode)
        }
    }
}
