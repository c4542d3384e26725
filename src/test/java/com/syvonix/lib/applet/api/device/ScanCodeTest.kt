/*
 * Tests scanCode from the service bridge through to the capture activity. After the camera scope
 * is allowed with AppletScopeManager and CAMERA is granted, a scanCode call starts CaptureActivity
 * for a result. Each test then either drives that activity, built with Robolectric and only
 * created, or feeds a result intent straight back to the applet screen. The answer is read from
 * the last script evaluated on the service WebView. A refused scope must answer auth deny without
 * starting any activity.
 */
package com.syvonix.lib.applet.api.device

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.barcode.CaptureActivity
import com.syvonix.lib.applet.testing.AppletScreen
import com.syvonix.lib.applet.testing.waitFor
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * scanCode through the service bridge and the scanner screen (issue 9, job 6). The screen is
 * created, not resumed: the camera needs a device.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the picked picture's pixels are decoded
class ScanCodeTest {

    /**
     * Stores the camera scope for this applet with the given status before scanCode is called.
     */
    private fun AppletScreen.scope(status: AppletScopeBean.Status) = AppletScopeManager(activity, activity.getHost().appId)
        .updateAppletScope(AppletScopeBean("scope.camera", status))

    private fun qrPicture(text: String): File {
        // Encodes the text as a 200x200 QR matrix and writes it as a PNG temp file with set
        // modules black (0) and the rest white.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        val image = BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 200) for (y in 0 until 200) image.setRGB(x, y, if (matrix[x, y]) 0 else 0xffffff)
        return File.createTempFile("code", ".png").also { ImageIO.write(image, "png", it) }
    }

    @Test
    fun aCodeDecodedFromAPictureIsAnswered() {
        AppletScreen().use { screen ->
            screen.scope(AppletScopeBean.Status.ALLOW)
            shadowOf(screen.activity.application).grantPermissions(Manifest.permission.CAMERA)
            screen.call("scanCode", JSONObject().put("scanType", JSONArray().put("qrCode")))
            val scan = shadowOf(screen.activity).nextStartedActivityForResult
            assertEquals(CaptureActivity::class.java.name, scan.intent.component?.className)
            // The scanType qrCode reaches the scanner as the format list QR_CODE.
            assertEquals("QR_CODE", scan.intent.getStringExtra("SCAN_FORMATS"))

            val capture = Robolectric.buildActivity(CaptureActivity::class.java, scan.intent).create().get()
            // The album button asks for a picture with ACTION_GET_CONTENT.
            capture.findViewById<View>(R.id.selectImageIv).performClick()
            val pick = shadowOf(capture).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
            // Returns the QR picture's file URI as the picked content.
            shadowOf(capture).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(qrPicture("ticket 42"))))
            // The capture screen finishes once it has decoded the picture, so the test idles up to
            // 50 times until it does.
            repeat(50) { if (!capture.isFinishing) screen.idle() }
            assertTrue(capture.isFinishing)

            // Hands the capture screen's result code and intent back to the applet screen as the
            // result of the scan request.
            shadowOf(screen.activity).receiveResult(scan.intent, shadowOf(capture).resultCode, shadowOf(capture).resultIntent)
            screen.idle()
            val script = shadowOf(screen.serviceWebView).lastEvaluatedJavascript
            val answer = JSONObject(script.substring(script.indexOf('{'), script.lastIndexOf('}') + 1))
            assertEquals("ticket 42", answer.getString("result"))
            assertEquals("QR_CODE", answer.getString("scanType"))
            assertEquals("dGlja2V0IDQy", answer.getString("rawData"))
            // Besides the decoded text, the answer reports the format, rawData and a utf-8
            // charSet.
            assertEquals("utf-8", answer.getString("charSet"))
        }
    }

    @Test
    fun anAppletCodeOfTheStoreIsAnsweredWithItsPath() {
        // The scanned code sits under the configured apiServer's /q/ path.
        AppletScreen(apiServer = "https://store.example.invalid").use { screen ->
            screen.scope(AppletScopeBean.Status.ALLOW)
            shadowOf(screen.activity.application).grantPermissions(Manifest.permission.CAMERA)
            screen.call("scanCode", JSONObject())
            val scan = shadowOf(screen.activity).nextStartedActivityForResult
            val code = "https://store.example.invalid/q/sample"
            // Feeds the applet screen a result shaped as the capture screen returns it, with
            // result and scanType extras.
            shadowOf(screen.activity).receiveResult(scan.intent, Activity.RESULT_OK,
                Intent().putExtra("result", code).putExtra("scanType", "QR_CODE"))
            // The answer is not there right after the result arrives, so the test waits until a
            // script mentioning QR_CODE has been evaluated.
            waitFor { shadowOf(screen.serviceWebView).lastEvaluatedJavascript.contains("QR_CODE") }
            val script = shadowOf(screen.serviceWebView).lastEvaluatedJavascript
            val answer = JSONObject(script.substring(script.indexOf('{'), script.lastIndexOf('}') + 1))
            // The store code is answered with the applet page path pages/index/index?from=code.
            assertEquals("pages/index/index?from=code", answer.getString("path"))
        }
    }

    @Test
    fun onlyFromCameraHidesTheAlbum() {
        AppletScreen().use { screen ->
            screen.scope(AppletScopeBean.Status.ALLOW)
            shadowOf(screen.activity.application).grantPermissions(Manifest.permission.CAMERA)
            screen.call("scanCode", JSONObject().put("onlyFromCamera", true))
            val scan = shadowOf(screen.activity).nextStartedActivityForResult
            val capture = Robolectric.buildActivity(CaptureActivity::class.java, scan.intent).create().get()
            // With onlyFromCamera set, the album button is GONE.
            assertEquals(View.GONE, capture.findViewById<View>(R.id.selectImageIv).visibility)
        }
    }

    @Test
    fun aRefusedScopeIsAnsweredAuthDeny() {
        AppletScreen().use { screen ->
            screen.scope(AppletScopeBean.Status.DISALLOW)
            val answer = screen.call("scanCode", JSONObject())
            assertTrue(answer, answer!!.contains("scanCode:fail auth deny"))
            // A refused scope starts no scanner activity at all.
            assertEquals(null, shadowOf(screen.activity).nextStartedActivityForResult)
        }
    }
}
