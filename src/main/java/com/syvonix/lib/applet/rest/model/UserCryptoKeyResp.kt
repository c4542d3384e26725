package com.syvonix.lib.applet.rest.model

/**
 *@Description 用户加密密钥响应
 */
data class UserCryptoKeyResp(
        val encryptKey: String,
        val iv: String,
        val version: Int,
        val expireIn: Long,
        val expireTime: Long,
        val createTime: Long
)
