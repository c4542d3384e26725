package com.syvonix.lib.applet.sdk.api.request

/**
 * Starts the applet of a scanned applet code: the store the code belongs to gives the applet's
 * encrypted start info, which is then started as a [DecryptFinAppletRequest].
 */
class QrCodeFinAppletRequest(val qrCode: String) : IFinAppletRequest() {
    override val type: Type = Type.QRCODE
}
