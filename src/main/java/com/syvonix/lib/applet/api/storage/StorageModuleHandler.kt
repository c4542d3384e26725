/*
 * Implements an applet's key-value storage on Android SharedPreferences, using one preferences
 * file per applet and user, named by AppletScopeManager. Each operation has two forms: a
 * synchronous one that returns a JSON result string built by SyncApi, and a callback one that
 * reports through ICallback. All of them share currentSize, a running count of characters across
 * keys and values. It is recounted from the whole file after every write, removal or info query,
 * and set to zero on clear. Writes are refused once that count reaches 10 MB, and so is any single
 * key plus value over 1 MB.
 */
package com.syvonix.lib.applet.api.storage

import android.content.Context

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.log.FLog

import java.io.File

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class StorageModuleHandler(
    private val host: Host,
    private val syncApi: SyncApi
) {

    private val activity = host.activity

    private var cacheFile: File? = null
    /**
     * Set at construction by reading the whole preferences file. Kotlin initializes properties in
     * declaration order, so activity, declared above, must already be set when
     * calculateCurrentSize runs here.
     */
    private var currentSize = calculateCurrentSize()

    /**
     * Recomputed on every read, so it follows the host's current appId and userId, and a null
     * userId becomes an empty string. Every public method except the two clear methods fails early
     * when this is blank.
     */
    private val preferenceName: String
        get() = AppletScopeManager.getLocalPreferenceName(host.appId, host.finAppConfig.userId.nullToEmpty())

    /**
     * Reads one string value. contains() is checked first so that a missing key reports "data not
     * found" instead of returning the empty default from getString. Only a JSONException from
     * building the result is caught.
     */
    fun getStorageSync(event: String, params: JSONObject): String {
        if (preferenceName.isBlank()) return syncApi.getFailureRes(
            event,
            "PreferenceName is $preferenceName"
        )

        // optString returns an empty string for an absent key, so the blank check also covers a
        // missing "key" field.
        val key = params.optString("key")
        if (key.isNullOrBlank()) return syncApi.getFailureRes(event, "key is empty")

        try {
            val storageSP = activity.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
            if (!storageSP.contains(key)) return syncApi.getFailureRes(event, "data not found")

            val res = storageSP.getString(key, "")
            return syncApi.getSuccessRes(event).put("data", res).put("dataType", "String")
                .toString()
        } catch (e: JSONException) {
            FLog.e(TAG, "getStorage assemble result exception!")
            return syncApi.getFailureRes(event, e.localizedMessage)
        }
    }

    /**
     * Callback form of getStorageSync. A blank preference name fails with no message, while a
     * missing key fails with an errMsg prefixed by the event name.
     */
    fun getStorage(event: String, params: JSONObject, callback: ICallback) {
        if (preferenceName.isBlank()) {
            callback.onFail()
            return
        }

        val key = params.optString("key")
        if (key.isNullOrBlank()) {
            callback.fail("key is empty")
            return
        }
        try {
            val storageSP = activity.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
            if (!storageSP.contains(key)) {
                callback.onFail(JSONObject().put("errMsg", "$event:fail data not found"))
                return
            }
            val res = storageSP.getString(key, "")
            callback.onSuccess(JSONObject().put("data", res).put("dataType", "String"))
        } catch (e: JSONException) {
            FLog.e(TAG, "getStorage assemble result exception!")
            callback.onFail()
        }
    }

    fun setStorageSync(event: String, params: JSONObject): String {
        if (preferenceName.isBlank()) return syncApi.getFailureRes(
            event,
            "PreferenceName is $preferenceName"
        )

        // Compares the total before this write with 10 × 1024 × 1024 = 10485760 characters. The
        // new entry is not added in, so a write that starts just under the cap can end above it by
        // up to 1 MB.
        if (currentSize >= 1024 * 1024 * 10) {
            return syncApi.getFailureRes(
                event,
                activity.getString(R.string.fin_applet_all_data_max_ten_mb)
            )
        }

        val key = params.optString("key")
        if (key.isNullOrBlank()) return syncApi.getFailureRes(event, "key is empty")

        val data = params.optString("data")
        // An empty value is rejected. A non-string "data" field is stored as its JSON text,
        // because optString converts it.
        if (data.isNullOrEmpty()) return syncApi.getFailureRes(event, "data is $data")

        // Counts characters, not bytes. For example, a key "user" (4) with a value of 1048573
        // characters gives 1048577, which is over 1048576 and is rejected.
        if (key.length + data.length > 1024 * 1024) {
            return syncApi.getFailureRes(
                event,
                activity.getString(R.string.fin_applet_single_key_max_one_mb)
            )
        }

        val storageSP = activity.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
        // apply() updates the in-memory map at once and writes to disk in the background, so the
        // recount below already sees the new value. Because the recount covers the whole file,
        // overwriting a key replaces its old length rather than adding to it.
        storageSP.edit().putString(key, data).apply()
        currentSize = calculateCurrentSize()
        FLog.d(TAG, "setStorageSync mCurSize : $currentSize")
        return syncApi.getSuccessRes(event).toString()
    }

    /**
     * Callback form of setStorageSync with the same limits. Limit failures carry an errMsg of the
     * form "event:fail message".
     */
    fun setStorage(event: String, params: JSONObject, callback: ICallback) {
        if (preferenceName.isBlank()) {
            callback.onFail()
            return
        }

        if (currentSize >= 1024 * 1024 * 10) {
            callback.onFail(
                JSONObject().put(
                    "errMsg",
                    "$event:fail ${activity.getString(R.string.fin_applet_all_data_max_ten_mb)}"
                )
            )
            return
        }

        val key = params.optString("key")
        if (key.isNullOrBlank()) {
            callback.fail("key is empty")
            return
        }

        val data = params.optString("data")
        if (data.isNullOrEmpty()) {
            callback.onFail()
            return
        }

        val dataSize = key.length + data.length
        FLog.d(TAG, "setStorage dataSize : $dataSize")

        if (dataSize > 1024 * 1024) {
            callback.onFail(
                JSONObject().put(
                    "errMsg",
                    "$event:fail ${activity.getString(R.string.fin_applet_single_key_max_one_mb)}"
                )
            )
            return
        }

        val storageSP = activity.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
        storageSP.edit().putString(key, data).apply()
        currentSize = calculateCurrentSize()
        FLog.d(
            TAG, "setStorage mCurSize : $currentSize"
        )
        callback.onSuccess(null)
    }

    /**
     * Writes many key-value pairs from the "data" array of {key, data} objects. The name and 10 MB
     * checks run before any item is handled, and the 10 MB check repeats before each item's write.
     */
    fun batchSetStorage(event: String, params: JSONObject, callback: ICallback) {
        FLog.d(TAG, "batchSetStorage event=${event} params=${params}")
        if (preferenceName.isBlank()) {
            callback.onFail(apiFail(event, "PreferenceName is $preferenceName"))
            return
        }

        if (currentSize >= 1024 * 1024 * 10) {
            val res = activity.getString(R.string.fin_applet_all_data_max_ten_mb)
            callback.onFail(apiFail(event, res))
            return
        }
        val data = params.optJSONArray("data")
        if (data == null || data.length() == 0) {
            callback.onFail(apiFail(event, "data is null or empty"))
            return
        }
        // First pass: if any object entry has a blank key, the whole batch fails before anything
        // is written. Entries that are not JSON objects are skipped silently in both passes.
        for (i in 0 until data.length()) {
            data.optJSONObject(i)?.run {
                val key = optString("key")
                if (null == key || key.isBlank()) {
                    callback.onFail(apiFail(event, "internal error set DB data fail"))
                    return
                }
            }
        }
        val storageSP = activity.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
        // Second pass checks and writes item by item. An empty value or an oversized item
        // therefore fails the call after the earlier items have already been written and counted.
        for (i in 0 until data.length()) {
            data.optJSONObject(i)?.run {
                val key = optString("key")
                if (null == key || key.isBlank()) {
                    callback.onFail(apiFail(event, "internal error set DB data fail"))
                    return
                }
                val dataItem = optString("data")
                if (null == dataItem || dataItem.isEmpty()) {
                    callback.onFail(apiFail(event, "value is null"))
                    return
                }
                if (key.length + dataItem.length > 1024 * 1024) {
                    val res = activity.getString(R.string.fin_applet_single_key_max_one_mb)
                    callback.onFail(apiFail(event, res))
                    return
                }
                if (currentSize >= 1024 * 1024 * 10) {
                    val res = activity.getString(R.string.fin_applet_all_data_max_ten_mb)
                    callback.onFail(apiFail(event, res))
                    return
                }
                storageSP.edit().putString(key, dataItem).apply()
                // Recounting after each item keeps currentSize equal to what is stored, even when
                // a later item ends the loop early.
                currentSize = calculateCurrentSize()
            }
        }
        callback.onSuccess(null)
    }

    /**
     * Synchronous form of batchSetStorage with the same two passes. Each failure returns a SyncApi
     * failure string instead of calling back.
     */
    fun batchSetStorageSync(event: String, params: JSONObject): String {
        FLog.d(TAG, "batchSetStorageSync event=${event} params=${params}")
        if (preferenceName.isBlank()) {
            return syncApi.getFailureRes(event, "PreferenceName is $preferenceName")
        }
        if (currentSize >= 1024 * 1024 * 10) {
            val res = activity.getString(R.string.fin_applet_all_data_max_ten_mb)
            return syncApi.getFailureRes(event, res)
        }
        val data = params.optJSONArray("data")
        if (data == null || data.length() == 0) {
            return syncApi.getFailureRes(event, "data is null or empty")
        }

        for (i in 0 until data.length()) {
            data.optJSONObject(i)?.run {
                val key = optString("key")
                if (null == key || key.isBlank()) {
                    return syncApi.getFailureRes(event, "internal error set DB data fail")
                }
            }
        }
        val storageSP = activity.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
        for (i in 0 until data.length()) {
            data.optJSONObject(i)?.run {
                val key = optString("key")
                if (null == key || key.isBlank()) {
                    return syncApi.getFailureRes(event, "internal error set DB data fail")
                }
                val dataItem = optString("data")
                if (null == dataItem || dataItem.isEmpty()) {
                    return syncApi.getFailureRes(event, "value is null")
                }
                if (key.length + dataItem.length > 1024 * 1024) {
                    val res = activity.getString(R.string.fin_applet_single_key_max_one_mb)
                    return syncApi.getFailureRes(event, res)
                }
                if (currentSize >= 1024 * 1024 * 10) {
                    val res = activity.getString(R.string.fin_applet_all_data_max_ten_mb)
                    return syncApi.getFailureRes(event, res)
                }
                storageSP.edit().putString(key, dataItem).apply()
                currentSize = calculateCurrentSize()
            }
        }
        return syncApi.getSuccessRes(event).toString()
    }

    /**
     * Reads the keys listed in the "data" array and returns their values in the same order. For
     * example, keys ["a","b"] with only "a" stored give [value of a, null].
     */
    fun batchGetStorageSync(event: String, params: JSONObject): String {
        FLog.d(TAG, "batchGetStorageSync event=${event} params=${params}")
        if (preferenceName.isBlank()) {
            return syncApi.getFailureRes(event, "PreferenceName is $preferenceName")
        }
        try {
            val storageSP = activity.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
            val keyList = params.optJSONArray("data") ?: return syncApi.getFailureRes(
                event,
                "empty keys"
            )
            val dataList = JSONArray()

            for (i in 0 until keyList.length()) {
                val key = keyList.optString(i)
                // A blank key aborts the whole read with a failure, and no partial results are
                // returned.
                if (key.isNullOrBlank()) return syncApi.getFailureRes(event, "key is empty")
                if (storageSP.contains(key)) {
                    dataList.put(storageSP.getString(key, ""))
                } else {
                    dataList.put(null)
                }
            }
            return syncApi.getSuccessRes(event).put("data", dataList).toString()
        } catch (e: Throwable) {
            e.printStackTrace()
            return syncApi.getFailureRes(event, e.localizedMessage)
        }
    }

    /**
     * Callback form of batchGetStorageSync. It takes the keys from "keyList" rather than "data"
     * and returns the values under "dataList" inside apiOk(event).
     */
    fun batchGetStorage(event: String, params: JSONObject, callback: ICallback) {
        FLog.d(TAG, "batchGetStorageSync event=${event} params=${params}")
        if (preferenceName.isBlank()) {
            callback.onFail(apiFail(event, "PreferenceName is $preferenceName"))
            return
        }
        try {
            val storageSP = activity.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
            val keyList = params.optJSONArray("keyList") ?: run {
                callback.onFail(apiFail(event, "empty keys"))
                return
            }
            val dataList = JSONArray()

            for (i in 0 until keyList.length()) {
                val key = keyList.optString(i)
                if (key.isNullOrBlank()) {
                    callback.onFail(apiFail(event, "key is empty"))
                    return
                }
                if (storageSP.contains(key)) {
                    dataList.put(storageSP.getString(key, ""))
                } else {
                    dataList.put(null)
                }
            }
            callback.onSuccess(apiOk(event).put("dataList", dataList))
        } catch (e: Throwable) {
            e.printStackTrace()
            callback.onFail(apiFail(event, e.localizedMessage ?: ""))
        }
    }

    /**
     * Removes one key and returns its old value as "data". A key that was not stored still
     * succeeds, with an empty string as data.
     */
    fun removeStorageSync(event: String, params: JSONObject): String {
        if (preferenceName.isBlank()) return syncApi.getFailureRes(
            event,
            "PreferenceName is $preferenceName"
        )

        val key = params.optString("key")
        if (key.isNullOrBlank()) return syncApi.getFailureRes(event, "key is empty")

        try {
            val storageSP = activity.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
            val data = storageSP.getString(key, "")
            storageSP.edit().remove(key).apply()
            currentSize = calculateCurrentSize()
            FLog.d(TAG, "removeStorageSync mCurSize : $currentSize")
            return syncApi.getSuccessRes(event).put("data", data).toString()
        } catch (e: JSONException) {
            FLog.e(TAG, "removeStorage assemble result exception!")
            // Recounts here as well, because the removal may already have been applied before
            // building the result threw.
            currentSize = calculateCurrentSize()
            FLog.d(TAG, "removeStorageSync mCurSize : $currentSize")
            return syncApi.getFailureRes(event, e.localizedMessage)

        }
    }

    /**
     * Callback form of removeStorageSync. It takes no event, so success carries only the removed
     * value.
     */
    fun removeStorage(params: JSONObject, callback: ICallback) {
        if (preferenceName.isBlank()) {
            callback.onFail()
            return
        }

        val key = params.optString("key")
        if (key.isNullOrBlank()) {
            callback.fail("key is empty")
            return
        }
        try {
            val storageSP = activity.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
            val data = storageSP.getString(key, "")
            storageSP.edit().remove(key).apply()
            currentSize = calculateCurrentSize()
            callback.onSuccess(JSONObject().put("data", data))
        } catch (e: JSONException) {
            FLog.e(TAG, "removeStorage assemble result exception!")
            currentSize = calculateCurrentSize()
            callback.onFail()
        }
    }

    /**
     * Empties the whole preferences file without checking the preference name, and deletes
     * cacheFile when one is set. currentSize is set to 0 directly because the cleared map leaves
     * nothing to count.
     */
    fun clearStorage(callback: ICallback) {
        val storageSP = activity.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
        storageSP.edit().clear().apply()
        cacheFile?.delete()
        currentSize = 0
        callback.onSuccess(null)
    }

    fun clearStorageSync(event: String): String {
        val storageSP = activity.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
        storageSP.edit().clear().apply()
        cacheFile?.delete()
        currentSize = 0
        return syncApi.getSuccessRes(event).toString()
    }

    /**
     * Returns all stored keys plus sizes in KB, refreshing currentSize first. Integer division
     * rounds down, so 5000 characters report as 4. limitSize 10240 KB matches the 10 MB write cap.
     */
    fun getStorageInfoSync(event: String): String {
        if (preferenceName.isBlank()) return syncApi.getFailureRes(
            event,
            "PreferenceName is $preferenceName"
        )
        try {
            val storageSP = activity.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
            val keySet = storageSP.all?.keys
            val keyArray = JSONArray(keySet)
            currentSize = calculateCurrentSize()
            return syncApi.getSuccessRes(event).put("keys", keyArray)
                .put("currentSize", currentSize / 1024).put("limitSize", 10240).toString()
        } catch (e: JSONException) {
            FLog.e(TAG, "getStorageInfo assemble result exception!")
            return syncApi.getFailureRes(event, e.localizedMessage)
        }
    }

    /**
     * Callback form of getStorageInfoSync. It returns the same three fields in a plain JSONObject,
     * without the SyncApi success wrapper.
     */
    fun getStorageInfo(callback: ICallback) {
        if (preferenceName.isBlank()) {
            callback.onFail()
            return
        }
        try {
            val storageSP = activity.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
            val keySet = storageSP.all?.keys
            val keyArray = JSONArray(keySet)
            val res = JSONObject()
            currentSize = calculateCurrentSize()
            res.put("keys", keyArray).put("currentSize", currentSize / 1024).put("limitSize", 10240)
            callback.onSuccess(res)
        } catch (e: JSONException) {
            FLog.e(TAG, "getStorageInfo assemble result exception!")
            callback.onFail()
        }
    }

    /**
     * Sums the length of every key and of every value's toString(). For example,
     * {"a":"hello","n":42} gives 1+5+1+2 = 9. The result counts UTF-16 characters, not bytes on
     * disk, and an empty or unreadable map gives 0.
     */
    private fun calculateCurrentSize(): Int {
        var curSize = 0
        val storageSP = activity.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
        storageSP.all?.entries?.forEach {
            curSize += it.key.length
            curSize += it.value.toString().length
        }
        return curSize
    }

    companion object {
        private const val TAG = "StorageModuleHandler"
    }
}
