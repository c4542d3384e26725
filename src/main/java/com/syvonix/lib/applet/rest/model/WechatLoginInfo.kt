package com.syvonix.lib.applet.rest.model

/**
 * WeChat login pages configured for an applet.
 */
data class WechatLoginInfo(
    val wechatOriginId: String?,
    val profileUrl: String?,
    val phoneUrl: String?
)
