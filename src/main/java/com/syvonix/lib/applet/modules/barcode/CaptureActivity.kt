/*
 * Shows the barcode scanning screen and returns the decoded text and format to the caller as the
 * activity result. CaptureManager drives live camera decoding, and every lifecycle, permission and
 * save callback is forwarded to it. Users can also pick an image, which DecodeImageTask decodes
 * with a decoder built from the scanner view's factory. That task reports back through
 * resultHandler with message codes 1004 and 1003. The flash and gallery buttons appear only when
 * supported or allowed, and adjustButtonLayout centers whichever one is left alone.
 */
package com.syvonix.lib.applet.modules.barcode

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.barcode.util.FlashSupport
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.base.BaseScanActivity
import com.syvonix.lib.applet.modules.ext.enableDisplayCutout
import com.syvonix.lib.applet.modules.ext.isVisible
import com.google.zxing.DecodeHintType
import com.google.zxing.Result
import com.journeyapps.barcodescanner.DecoderResultPointCallback
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.Decoder
import java.util.EnumMap

class CaptureActivity : BaseScanActivity() {

    override fun initStatusBarStyle(): BaseActivity.StatusBarStyle = BaseActivity.StatusBarStyle.TRANSPARENT_FRONT_LIGHT

    /**
     * Nullable because it is only created in onCreate; every forwarding callback uses safe calls.
     */
    private var captureManager: CaptureManager? = null
    /**
     * Local torch state: it starts off, flips on every tap and is never read back from the view.
     */
    private var flashOn = false

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful picker return with this activity's request code starts an image
        // decode, each time with a new decoder.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE) {
            DecodeImageTask(this, data?.data, createDecoder(), resultHandler).decode()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so the cutout setting is in place before the base class sets
        // up the window.
        enableDisplayCutout()
        super.onCreate(savedInstanceState)

        setContentView(R.layout.fin_applet_activity_barcode_capture)

        findViewById<ImageView>(R.id.backIv).setOnClickListener {
            onBackPressed()
        }

        // Without flash support the button keeps whatever visibility the layout gives it and gets
        // no click handler.
        if (FlashSupport.isSupported(this)) {
            findViewById<ImageView>(R.id.flashlightIv).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.flashlightIv).setOnClickListener {
                flashOn = !flashOn
                if (flashOn) {
                    findViewById<DecoratedBarcodeView>(R.id.barcodeScannerView).setTorchOn()
                } else {
                    findViewById<DecoratedBarcodeView>(R.id.barcodeScannerView).setTorchOff()
                }
            }
        }

        // The extra defaults to false, so the gallery button shows unless the caller passes
        // onlyFromCamera as true.
        if (!intent.getBooleanExtra("onlyFromCamera", false)) {
            findViewById<ImageView>(R.id.selectImageIv).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.selectImageIv).setOnClickListener {
                startImagePicker()
            }
        }

        // Must run after both visibility decisions above, because it reads the visibility they
        // set.
        adjustButtonLayout()

        captureManager = CaptureManager(this, findViewById(R.id.barcodeScannerView))
        // The manager is set up from the launching intent and any saved state before decoding
        // starts.
        captureManager?.initializeFromIntent(intent, savedInstanceState)
        captureManager?.run {
            decode()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        captureManager?.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The scanner view handles key events first; the base class sees only the keys it does not
        // consume.
        return findViewById<DecoratedBarcodeView>(R.id.barcodeScannerView).onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        captureManager?.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        captureManager?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        captureManager?.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        captureManager?.onSaveInstanceState(outState)
    }

    /**
     * The point collector goes into the hints before the decoder exists, and is bound to that
     * decoder right after it is created.
     */
    private fun createDecoder(): Decoder {
        val view = findViewById<DecoratedBarcodeView>(R.id.barcodeScannerView)
        val decoderFactory = view.decoderFactory
        val pointCollector = DecoderResultPointCallback()
        val hints: MutableMap<DecodeHintType, Any?> = EnumMap(DecodeHintType::class.java)
        hints[DecodeHintType.NEED_RESULT_POINT_CALLBACK] = pointCollector
        val decoder = decoderFactory.createDecoder(hints)
        pointCollector.setDecoder(decoder)
        return decoder
    }

    /**
     * Created lazily on first use; the no-argument Handler binds to the looper of the thread that
     * first touches it, which is the main thread from onActivityResult.
     */
    private val resultHandler by lazy {
        Handler(Handler.Callback {
            // Returning true marks the message handled, so messages that arrive while the activity
            // is finishing are dropped.
            if (isFinishing) return@Callback true
            // 1004: decode succeeded, 1003: decode failed
            if (it.what == 1004) {
                try {
                    // The result is set before finish so the caller receives it; the scanner view
                    // is then paused. A cast or view failure is only printed.
                    finishWithResult(this, it.obj as Result)
                    finish()
                    findViewById<DecoratedBarcodeView>(R.id.barcodeScannerView).pause()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else if (it.what == 1003) {
                Toast.makeText(this@CaptureActivity, R.string.fin_applet_scan_image_failed, Toast.LENGTH_SHORT).show()
            }
            true
        })
    }

    /**
     * When both buttons are visible they keep their layout rules relative to each other. When only
     * one is visible, its rule tying it to the absent sibling is removed and it is centered. When
     * neither is visible, nothing changes.
     */
    private fun adjustButtonLayout() {
        val flashIsVisible = findViewById<ImageView>(R.id.flashlightIv)?.isVisible == true
        val selectImageIsVisible = findViewById<ImageView>(R.id.selectImageIv)?.isVisible == true

        if (flashIsVisible && selectImageIsVisible) return

        if (flashIsVisible) {
            with(findViewById<ImageView>(R.id.flashlightIv).getLayoutParams() as RelativeLayout.LayoutParams) {
                removeRule(RelativeLayout.START_OF)
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                findViewById<ImageView>(R.id.flashlightIv).setLayoutParams(this)
            }
        }

        if (selectImageIsVisible) {
            with(findViewById<ImageView>(R.id.selectImageIv).getLayoutParams() as RelativeLayout.LayoutParams) {
                removeRule(RelativeLayout.END_OF)
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                findViewById<ImageView>(R.id.selectImageIv).setLayoutParams(this)
            }
        }
    }

    private fun startImagePicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        startActivityForResult(intent, REQUEST_CODE)
    }

    companion object {
        private const val REQUEST_CODE = 30030

        /**
         * Sets the result without finishing, so callers must call finish themselves. For a QR code
         * the extras would be the decoded text under "result" and the format name, for example
         * QR_CODE, under "scanType".
         */
        fun finishWithResult(activity: Activity, result: Result) {
            val intent = Intent()
            intent.putExtra("result", result.text)
            intent.putExtra("scanType", result.barcodeFormat.toString())
            activity.setResult(Activity.RESULT_OK, intent)
        }
    }

}
