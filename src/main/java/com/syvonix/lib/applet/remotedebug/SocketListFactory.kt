/*
 * Each call returns a new empty CopyOnWriteArrayList, whose iterators read a snapshot while the
 * list changes.
 */
package com.syvonix.lib.applet.remotedebug

import java.util.concurrent.CopyOnWriteArrayList

/**
 *  @Description 服务器的webSocket列表
 **/
internal object SocketListFactory : () -> CopyOnWriteArrayList<String> {
    override fun invoke(): CopyOnWriteArrayList<String> {
        return CopyOnWriteArrayList()
    }

}
