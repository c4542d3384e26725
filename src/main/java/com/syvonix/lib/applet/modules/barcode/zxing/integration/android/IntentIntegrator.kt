package com.syvonix.lib.applet.modules.barcode.zxing.integration.android

import android.app.Activity
import android.content.Intent

/**
 * Builds the intent that opens the scanner screen (modules.barcode.CaptureActivity), after the
 * IntentIntegrator of zxing-android-embedded: the formats to decode go in the extra
 * "SCAN_FORMATS" (comma separated zxing BarcodeFormat names), "onlyFromCamera" hides the album
 * button, and the applet's id goes in "appId". The scanner answers {result, scanType}.
 */
class IntentIntegrator(private val activity: Activity) {

    companion object {
        /** The one-dimensional formats scanned as "barCode". */
        @JvmField
        val BAR_CODE_TYPES: Collection<String> = listOf(
            "UPC_A", "UPC_E", "EAN_8", "EAN_13", "RSS_14", "RSS_EXPANDED",
            "CODE_39", "CODE_93", "CODE_128", "ITF", "CODABAR"
        )

        const val EXTRA_SCAN_FORMATS = "SCAN_FORMATS"
        const val EXTRA_ONLY_FROM_CAMERA = "onlyFromCamera"
        const val EXTRA_APP_ID = "appId"

        private const val CAPTURE_ACTIVITY = "com.syvonix.lib.applet.modules.barcode.CaptureActivity"
    }

    private var onlyFromCamera = false

    private var desiredBarcodeFormats: Collection<String>? = null

    fun setOnlyFromCamera(onlyFromCamera: Boolean): IntentIntegrator {
        this.onlyFromCamera = onlyFromCamera
        return this
    }

    fun setDesiredBarcodeFormats(formats: Collection<String>?): IntentIntegrator {
        desiredBarcodeFormats = formats
        return this
    }

    fun createScanIntent(appId: String?): Intent {
        // The scan action has the library's CaptureManager read the formats from the intent.
        val intent = Intent("com.google.zxing.client.android.SCAN").setClassName(activity, CAPTURE_ACTIVITY)
        desiredBarcodeFormats?.takeIf { it.isNotEmpty() }?.let {
            intent.putExtra(EXTRA_SCAN_FORMATS, it.joinToString(","))
        }
        intent.putExtra(EXTRA_ONLY_FROM_CAMERA, onlyFromCamera)
        intent.putExtra(EXTRA_APP_ID, appId)
        return intent
    }
}
