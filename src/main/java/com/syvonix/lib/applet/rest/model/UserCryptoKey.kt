package com.syvonix.lib.applet.rest.model

/**
 *@Description 用户加密密钥信息
 */
data class UserCryptoKey(
        val encryptKey: String,
        val iv: String,
        val version: Int,
        val expireTime: Long
)
