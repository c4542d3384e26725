/*
 * Stores a cached payload with its creation time, maximum age and rule id.
 */
package com.syvonix.lib.applet.db.entity

import com.syvonix.lib.applet.utils.MD5Utils

// 请求缓存
data class RequestCache(
    val cacheId: String,
    val createTime: Long, // 创建时间
    val maxAge: Long, // 最大有效期
    val data: String,
    val ruleId: String
) {
    companion object {
        /**
         * Hashes cacheId and adds a .cache suffix, so equal keys always give the same id.
         */
        fun createId(cacheId: String): String {
            return MD5Utils.getMD5String(cacheId) + ".cache"
        }
    }
}
