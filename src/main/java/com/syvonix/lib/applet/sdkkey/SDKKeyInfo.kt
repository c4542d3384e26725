/*
 * Turns an SDK key string into a record of version, bundle ID and optional flags, and caches the
 * result for each key. getSdkKeyInfo rejects blank keys and looks the key up in a HashMap held
 * through a SoftReference. It calls decodeSdkKey only when the key is not in the map. decodeSdkKey
 * tries the SM decoder first, falls back to decodeKey, then splits the text on '&' into fields
 * read by position.
 */
package com.syvonix.lib.applet.sdkkey

import android.util.Log
import com.syvonix.lib.applet.utils.CryptoUtil
import java.lang.ref.SoftReference

data class SDKKeyInfo(
    val version: Int?,
    val bundleID: String?,
    val apm: Boolean?,
    val offline: Boolean?,
    val getLicenseConfig: Int?,
    val apiOverride: Boolean?
) {

    companion object {
        /**
         * Matches text that starts with digits followed by at least three '&' separators; it is
         * used only to judge whether the SM result is usable.
         */
        private val sdkKeyRegex by lazy { Regex("^\\d+&.*&.*&.*") }
        /**
         * The map is held softly, so it may be cleared under memory pressure; getSdkKeyInfo then
         * installs a new empty map.
         */
        private var decodedMapSoftReference: SoftReference<java.util.HashMap<String, SDKKeyInfo?>>? =
            null

        /**
         * Synchronized on the companion so the HashMap and its SoftReference are never changed by
         * two callers at once.
         */
        @Synchronized
        fun getSdkKeyInfo(sdkKey: String?): SDKKeyInfo? {
            if (sdkKey.isNullOrBlank()) {
                return null
            }

            var decodedMap = decodedMapSoftReference?.get()
            if (decodedMap == null) {
                decodedMap = hashMapOf()
                decodedMapSoftReference = SoftReference(decodedMap)
            }
            // getOrPut treats a stored null as missing, so a key that fails to decode is decoded
            // again on each call.
            return decodedMap.getOrPut(sdkKey) {
                decodeSdkKey(sdkKey)
            }
        }

        private fun decodeSdkKey(sdkKey: String): SDKKeyInfo? {
            // 优先用SM解密，结果为空或格式不符时改用decodeKey
            val decoded =
                CryptoUtil.CoreManagerHolder.getCoreManager().let { coreManager ->
                    val decoded = coreManager.decodeKeyBySM(sdkKey)
                    if (decoded.isNullOrBlank() || !sdkKeyRegex.matches(decoded)) {
                        coreManager.decodeKey(sdkKey)
                    } else {
                        decoded
                    }
                }

            if (decoded.isNullOrBlank()) {
                Log.w("SDKKeyInfo", "decode sdkKey:$sdkKey decoded info is null!")
                return null
            }

            val list = decoded.split("&")
            if (list.isEmpty()) {
                Log.w("SDKKeyInfo", "decode sdkKey:$sdkKey result list is null!")
                return null
            }

            val listSize = list.size
            if (listSize < 2) {
                Log.e("SDKKeyInfo", "decode sdkKey:$sdkKey sdkKey is invalid!")
                return null
            }

            try {
                // Fields map by position: "3&com.example.app&2&1" gives version 3, apm true,
                // offline true, and null license config and apiOverride. Any flag value other than
                // the expected digit yields false.
                val info = SDKKeyInfo(
                    list[0].toInt(),
                    list[1],
                    if (listSize > 2) list[2] == "2" else null,
                    if (listSize > 3) list[3] == "1" else null,
                    if (listSize > 4) list[4].toInt() else null,
                    if (listSize > 5) list[5] == "1" else null
                )
                Log.d("SDKKeyInfo", "decode sdkKey:$sdkKey info:$info")
                return info
            } catch (e: NumberFormatException) {
                Log.e("SDKKeyInfo", "decode sdkKey:$sdkKey error", e)
                return null
            }
        }
    }

    /**
     * True only for license config 1 or 2; null or any other number gives false.
     */
    fun isLicenseConfigValid(): Boolean {
        return getLicenseConfig == 1 || getLicenseConfig == 2
    }

    fun isLicenseConfigTwo(): Boolean {
        return getLicenseConfig != null && getLicenseConfig == 2
    }
}
