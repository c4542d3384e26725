/*
 * Each call returns a new empty CopyOnWriteArrayList, whose iterators read a snapshot while the
 * list changes.
 */
package com.syvonix.lib.applet.remotedebug

import java.util.concurrent.CopyOnWriteArrayList

/**
 *  @Description Debug页面列表
 **/
internal object PageListFactory : () -> CopyOnWriteArrayList<String> {
    override fun invoke(): CopyOnWriteArrayList<String> {
        return CopyOnWriteArrayList()
    }

}
