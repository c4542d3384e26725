package com.syvonix.lib.applet.modules.supervise.model

/**
 * The device and launch details handed to supervision, in the order SuperviseInfoBuilder passes
 * them. The builder fills only the fields named after what it passes; the others it leaves empty,
 * and nothing in the SDK says more about them.
 */
data class SuperviseInfo(
    val systemVersion: String,
    val field2: String,
    val field3: String,
    val scene: String,
    val field5: String,
    val field6: String,
    val field7: String,
    val field8: String,
    val field9: String,
    val ssid: String,
    val field11: String,
    val field12: String,
    val bssid: String,
    val areaCode: String,
    val bundleId: String
)
