/*
 * Fans each initialization event out to every callback in TbsManager's shared list. Each method
 * copies the list while holding the lock on the TbsManager companion, then invokes the callbacks
 * after releasing it, so a callback can call init again without blocking on that lock.
 */
package com.syvonix.lib.applet.download.cache

import com.syvonix.lib.applet.download.cache.TbsManager.Companion.callbacks
import com.syvonix.lib.applet.download.cache.TbsManager.Companion.setInitializing
import com.syvonix.lib.applet.download.cache.TbsManager.InitCallback

internal class CallbackDispatcher : InitCallback {

    override fun onDisabled() {
        synchronized(TbsManager) {
            // Disabled and view-init results end the round: the list is emptied and the
            // initializing flag cleared under the same lock, so the next init starts a fresh
            // round.
            callbacks.toList().also {
                callbacks.clear()
                setInitializing(false)
            }
        }.forEach {
            it.onDisabled()
        }
    }

    override fun onInstallFinish() {
        synchronized(TbsManager) {
            callbacks.toList()
        }.forEach {
            it.onInstallFinish()
        }
    }

    override fun onViewInitFinished(success: Boolean) {
        synchronized(TbsManager) {
            callbacks.toList().also {
                callbacks.clear()
                setInitializing(false)
            }
        }.forEach {
            it.onViewInitFinished(success)
        }
    }

    override fun onDownloadProgress(progress: Int) {
        synchronized(TbsManager) {
            callbacks.toList()
        }.forEach {
            it.onDownloadProgress(progress)
        }
    }

    override fun onDownloadFinish(success: Boolean) {
        synchronized(TbsManager) {
            callbacks.toList()
        }.forEach {
            it.onDownloadFinish(success)
        }
    }

}
