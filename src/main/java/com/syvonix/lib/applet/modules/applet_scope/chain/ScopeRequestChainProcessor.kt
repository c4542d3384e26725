/*
 * Builds a chain of scope request nodes and runs it from the head, passing one shared
 * ScopeRequestChainParam.
 */
package com.syvonix.lib.applet.modules.applet_scope.chain

import com.syvonix.lib.applet.modules.applet_scope.chain.node.AbsScopeChainNode

/**
 * 处理链式调用的processor
 */
class ScopeRequestChainProcessor {
    private var firstNode: AbsScopeChainNode? = null

    /**
     * 添加一个节点
     */
    fun addNode(node: AbsScopeChainNode) {
        // The first node added becomes the head; each later node goes to the head's setNextNode.
        // start does nothing if no node was ever added.
        if (firstNode == null) {
            firstNode = node
        } else {
            firstNode?.setNextNode(node)
        }
    }

    /**
     * 开始请求
     */
    fun start(param: ScopeRequestChainParam) {
        firstNode?.process(param)
    }
}
