package com.syvonix.lib.applet.rest.model

import com.google.gson.JsonObject
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.utils.CryptoUtil

/**
 * An encrypted store answer: encryptData is the SM4 text of a JSON object {"uuid", "data"}, where
 * uuid is the uuid of the request it answers and data the answer itself.
 */
data class EncryptInfo<T>(
    val encryptData: String?
) {

    /**
     * Decodes encryptData with the SDK core's SM4 content codec and reads data as cls. The core's
     * codec holds its key itself, so sdkSecret takes no part in the decoding. Text that does not
     * decode gives a DecryptInfo with no uuid and no data, which the callers' uuid check refuses.
     */
    fun decryptInfo(sdkSecret: String, cls: Class<T>): DecryptInfo<T> {
        if (encryptData.isNullOrEmpty()) {
            return DecryptInfo(null, null)
        }
        val crypt = if (encryptData.startsWith(SM_PREFIX)) encryptData else SM_PREFIX + encryptData
        return try {
            val plain = CryptoUtil.CoreManagerHolder.getCoreManager().decodeContentBySM(crypt)
            val json = gSon.fromJson(plain, JsonObject::class.java) ?: return DecryptInfo(null, null)
            val uuid = json.get("uuid")?.takeIf { it.isJsonPrimitive }?.asString
            val data = json.get("data")?.let { gSon.fromJson(it, cls) }
            DecryptInfo(uuid, data)
        } catch (e: Exception) {
            DecryptInfo(null, null)
        }
    }

    private companion object {
        /**
         * Mark of SM4 text that the core's decodeContentBySM expects.
         */
        const val SM_PREFIX = "__&SM&__"
    }
}
