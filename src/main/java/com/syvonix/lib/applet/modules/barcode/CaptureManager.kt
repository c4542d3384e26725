package com.syvonix.lib.applet.modules.barcode

import android.app.Activity
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView

/**
 * zxing-android-embedded's CaptureManager, answering a code scanned by the camera the way the
 * scanner answers a code decoded from a picture: the extras "result" and "scanType"
 * ([CaptureActivity.finishWithResult]) that ScanCodeApi reads.
 */
class CaptureManager(private val activity: Activity, barcodeView: DecoratedBarcodeView) :
    com.journeyapps.barcodescanner.CaptureManager(activity, barcodeView) {

    override fun returnResult(rawResult: BarcodeResult) {
        CaptureActivity.finishWithResult(activity, rawResult.result)
        closeAndFinish()
    }
}
