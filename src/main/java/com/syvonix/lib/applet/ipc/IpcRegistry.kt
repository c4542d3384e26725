/*
 * Keeps IpcCall records in a copy-on-write list, so lookups iterate a snapshot while binder
 * threads add and remove records. Each record is built from the callback's own applet-info JSON,
 * and a death link drops it when the process dies.
 */
package com.syvonix.lib.applet.ipc

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Main-process list of the running applets, filled as their processes register their
 * [IFinAppCallback] with [FinAppAIDLService] and emptied as they unregister or die.
 */
class IpcRegistry private constructor() {

    companion object {
        private const val TAG = "IpcRegistry"

        @JvmStatic
        val instance: IpcRegistry by lazy { IpcRegistry() }
    }

    private val calls = CopyOnWriteArrayList<IpcCall>()

    /**
     * Several records may share an app id; the last, most recently added one wins.
     */
    fun findByAppId(appId: String): IpcCall? = calls.lastOrNull { it.appId == appId }

    fun findByCodeId(codeId: String): IpcCall? = calls.lastOrNull { it.codeId == codeId }

    fun register(callback: IFinAppCallback) {
        val info = gSon.fromJson(callback.getFinAppInfo(), FinAppInfo::class.java) ?: return
        // Dropping any record with the same binder first keeps one record per binder when a
        // process registers again.
        unregister(callback)
        calls.add(
            IpcCall(
                info.appId,
                info.codeId,
                info.finStoreConfig?.storeName,
                info.frameworkVersion,
                callback
            )
        )
        FLog.d(TAG, "register ${info.appId}, running: ${calls.size}")
        try {
            // A dead applet process leaves no record behind.
            callback.asBinder().linkToDeath({ unregister(callback) }, 0)
        } catch (e: Exception) {
            FLog.e(TAG, "linkToDeath", e)
        }
    }

    fun unregister(callback: IFinAppCallback) {
        // Records are matched by binder, not by app id, so other copies of the same applet stay
        // listed.
        calls.removeAll { it.callback.asBinder() == callback.asBinder() }
    }
}
