/*
 * Exposes the key-value storage calls to mini-program code, pairing each asynchronous name with a
 * Sync variant. All work is delegated to one StorageModuleHandler, built lazily from the host and
 * this API on first use, so every call shares that handler's state. Callback calls go through the
 * three-argument invoke, which reaches the handler's callback methods. The two-argument invoke
 * covers only the Sync names and returns the handler's result string directly. Both overloads
 * route by exact name, so adding a call means listing it in apis() and adding a branch to the
 * matching invoke.
 */
package com.syvonix.lib.applet.api.storage

import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host

import org.json.JSONObject

class StorageApi(
    host: Host
) : SyncApi(host.activity) {

    companion object {

        private const val API_SET_STORAGE = "setStorage"
        private const val API_GET_STORAGE = "getStorage"
        private const val API_GET_STORAGE_INFO = "getStorageInfo"
        private const val API_REMOVE_STORAGE = "removeStorage"
        private const val API_CLEAR_STORAGE = "clearStorage"
        private const val API_BATCH_SET_STORAGE = "batchSetStorage"
        private const val API_BATCH_GET_STORAGE = "batchGetStorage"
        private const val API_SET_STORAGE_SYNC = "setStorageSync"
        private const val API_GET_STORAGE_SYNC = "getStorageSync"
        private const val API_GET_STORAGE_INFO_SYNC = "getStorageInfoSync"
        private const val API_REMOVE_STORAGE_SYNC = "removeStorageSync"
        private const val API_CLEAR_STORAGE_SYNC = "clearStorageSync"
        private const val API_BATCH_SET_STORAGE_SYNC = "batchSetStorageSync"
        private const val API_BATCH_GET_STORAGE_SYNC = "batchGetStorageSync"
    }


    /**
     * The handler is created on the first storage call rather than at construction. The
     * constructor's host parameter is captured by this initializer because it is not kept as a
     * property.
     */
    private val storageModuleHandler by lazy {
        StorageModuleHandler(host, this)
    }

    /**
     * Every name here is routed by one of the two invoke overloads: plain names by the callback
     * one and Sync names by the string one.
     */
    override fun apis(): Array<String> {
        return arrayOf(
            API_SET_STORAGE,
            API_SET_STORAGE_SYNC,
            API_GET_STORAGE,
            API_GET_STORAGE_SYNC,
            API_BATCH_SET_STORAGE,
            API_BATCH_SET_STORAGE_SYNC,
            API_BATCH_GET_STORAGE,
            API_BATCH_GET_STORAGE_SYNC,
            API_GET_STORAGE_INFO,
            API_GET_STORAGE_INFO_SYNC,
            API_REMOVE_STORAGE,
            API_REMOVE_STORAGE_SYNC,
            API_CLEAR_STORAGE,
            API_CLEAR_STORAGE_SYNC
        )
    }

    /**
     * Only the seven asynchronous names match. A Sync name or an unknown event reaching this
     * overload does nothing, and the callback is never invoked.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            API_SET_STORAGE -> setStorage(event, param, callback)
            API_GET_STORAGE -> getStorage(event, param, callback)
            API_BATCH_SET_STORAGE -> batchSetStorage(event, param, callback)
            API_BATCH_GET_STORAGE -> batchGetStorage(event, param, callback)
            API_GET_STORAGE_INFO -> getStorageInfo(callback)
            // removeStorage, getStorageInfo and clearStorage pass no event name, unlike the set
            // and get calls, so the handler's signatures for them differ.
            API_REMOVE_STORAGE -> removeStorage(param, callback)
            API_CLEAR_STORAGE -> clearStorage(callback)
        }
    }

    /**
     * Returns the handler's JSON result string for the seven Sync names, and null for any other
     * event, including the asynchronous names.
     */
    override fun invoke(event: String, param: JSONObject): String? {
        return when (event) {
            API_SET_STORAGE_SYNC -> setStorageSync(event, param)
            API_GET_STORAGE_SYNC -> getStorageSync(event, param)
            API_BATCH_SET_STORAGE_SYNC -> batchSetStorageSync(event, param)
            API_BATCH_GET_STORAGE_SYNC -> batchGetStorageSync(event, param)
            API_GET_STORAGE_INFO_SYNC -> getStorageInfoSync(event)
            API_CLEAR_STORAGE_SYNC -> clearStorageSync(event)
            // removeStorageSync keeps both the event and the parameters, even though its
            // asynchronous counterpart passes only the parameters.
            API_REMOVE_STORAGE_SYNC -> removeStorageSync(event, param)
            else -> null
        }
    }

    /**
     * Each private method below forwards its arguments unchanged to the handler method of the same
     * name, adding no checks or conversions.
     */
    private fun batchGetStorageSync(
        event: String,
        param: JSONObject
    ): String {
        return storageModuleHandler.batchGetStorageSync(event, param)
    }

    private fun batchSetStorageSync(
        event: String,
        param: JSONObject
    ): String {
        return storageModuleHandler.batchSetStorageSync(event, param)
    }

    private fun getStorage(
        event: String,
        param: JSONObject,
        callback: ICallback
    ) {
        storageModuleHandler.getStorage(event, param, callback)
    }

    private fun setStorage(
        event: String,
        param: JSONObject,
        callback: ICallback
    ) {
        storageModuleHandler.setStorage(event, param, callback)
    }

    private fun setStorageSync(
        event: String,
        param: JSONObject
    ): String {
        return storageModuleHandler.setStorageSync(event, param)
    }

    private fun getStorageSync(
        event: String,
        param: JSONObject
    ): String {
        return storageModuleHandler.getStorageSync(event, param)
    }

    private fun removeStorageSync(
        event: String,
        param: JSONObject
    ): String {
        return storageModuleHandler.removeStorageSync(event, param)
    }

    private fun batchGetStorage(
        event: String,
        param: JSONObject,
        callback: ICallback
    ) {
        storageModuleHandler.batchGetStorage(event, param, callback)
    }

    private fun batchSetStorage(
        event: String,
        param: JSONObject,
        callback: ICallback
    ) {
        storageModuleHandler.batchSetStorage(event, param, callback)
    }

    private fun removeStorage(param: JSONObject, callback: ICallback) {
        storageModuleHandler.removeStorage(param, callback)
    }

    private fun getStorageInfo(callback: ICallback) {
        storageModuleHandler.getStorageInfo(callback)
    }

    private fun clearStorage(callback: ICallback) {
        storageModuleHandler.clearStorage(callback)
    }

    private fun getStorageInfoSync(event: String): String {
        return storageModuleHandler.getStorageInfoSync(event)
    }

    private fun clearStorageSync(event: String): String {
        return storageModuleHandler.clearStorageSync(event)
    }
}
