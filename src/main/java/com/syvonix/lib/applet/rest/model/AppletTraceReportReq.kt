/*
 * Holds a mini app trace report for one device and user; generateSign stamps the current time,
 * then signs all fields plus timestamp and uuid through RequestSigner.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.security.RequestSigner

data class AppletTraceReportReq(
    val recordId: String,
    val miniAppId: String,
    val deviceId: String,
    val sdkVersion: String, //内部SDK版本
    val deviceOs: String, //操作系统版本
    val screen: String, //屏幕分辨率
    val netName: String, //网络
    val userId: String //用户id
) : BaseReq() {
    override fun generateSign(sdkSecret: String, encryptionType: String) {
        // Set before signing because it is one of the signed pairs; each call replaces it.
        timestamp = System.currentTimeMillis()
        // Pairs are listed by key in alphabetical order.
        sign = RequestSigner.sign(
            sdkSecret,
            encryptionType,
            "deviceId=${deviceId}",
            "deviceOs=${deviceOs}",
            "miniAppId=${miniAppId}",
            "netName=${netName}",
            "recordId=${recordId}",
            "screen=${screen}",
            "sdkVersion=${sdkVersion}",
            "timestamp=${timestamp}",
            "userId=${userId}",
            "uuid=${uuid}"
        )
    }
}
