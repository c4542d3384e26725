/*
 * Tests the same-layer camera through insertion, the scope and permission prompts, updates, photo,
 * zoom, recording, removal and activity pause. Two shadows give Robolectric a Camera1 device with
 * torch and zoom, and a codec that can hand out an input surface. Before each test, cameras()
 * registers a back camera as id 0 and a front camera as id 1. Page wraps the applet's first page:
 * insert drives the embedded manager's camera client, clickScope answers the scope dialog, update
 * calls the JS bridge, and device reaches the opened Camera through reflection. Each test runs
 * inside onPage, which opens an AppletScreen and idles it first.
 */
package com.syvonix.lib.applet.camerawidget

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.view.Surface
import android.webkit.ValueCallback
import android.webkit.WebView
import com.syvonix.lib.applet.camera.CameraManager
import com.syvonix.lib.applet.camera.core.Camera as AppletCamera
import com.syvonix.lib.applet.camera.realistic.RealisticCamera1
import com.syvonix.lib.applet.jsbridge.JsBridgeInterface
import com.syvonix.lib.applet.service.WebViewEngine
import com.syvonix.lib.applet.testing.AppletScreen
import com.syvonix.lib.applet.testing.waitFor
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The page's same-layer <camera>: the X5 core would ask EmbeddedManager for the "camera" client and
 * hand it a surface and its rect; here a widget of the test's own does, on the applet's first page.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraComponentTest.DeviceCamera::class, CameraComponentTest.SurfaceCodec::class])
class CameraComponentTest {

    /** A Camera1 device with a torch and zoom up to 4. */
    @Implements(Camera::class)
    class DeviceCamera : ShadowCamera() {
        /**
         * Adds the capabilities only when zoom-supported is absent, so parameters that already
         * carry them are left unchanged. The max-zoom of 4 is what the insert answer reports as
         * maxZoom and where setZoom stops.
         */
        @Implementation
        override fun getParameters(): Camera.Parameters = super.getParameters().apply {
            if (get("zoom-supported") == null) {
                set("flash-mode-values", "off,auto,on,torch")
                set("zoom-supported", "true")
                set("max-zoom", "4")
            }
        }
    }

    /** Robolectric's codecs, with the input Surface a surface-fed encoder hands out. */
    @Implements(MediaCodec::class)
    class SurfaceCodec : ShadowMediaCodec() {
        /**
         * Gives a codec asked for its input surface a Surface over a fresh SurfaceTexture.
         */
        @Implementation
        fun createInputSurface(): Surface = Surface(SurfaceTexture(0))
    }

    /**
     * Reports widget id 1 and ignores scripts and errors; the tests check the camera's answers
     * through the page WebView's last evaluated script instead.
     */
    private class Widget : IEmbeddedWidget {
        override fun getWidgetId(): Long = 1
        override fun setEventResponseType(type: IEmbeddedWidget.EventResponseType?) {}
        override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {}
        override fun onClientError(client: IEmbeddedWidgetClient?) {}
    }

    private class Page(val screen: AppletScreen) {
        val host = screen.activity.appHost!!
        val pageCore = host.pageStack.currentPage!!.pageCore
        val webView get() = pageCore.pageWebView.innerView as WebView
        /**
         * Only the last evaluated script is kept, so each check must come right after the call it
         * answers.
         */
        val script: String? get() = shadowOf(webView).lastEvaluatedJavascript
        val cameras get() = CameraManager.getInstance(host)
        /**
         * Null before the camera opens and after it is removed, as the tests assert.
         */
        val camera get() = cameras.currentCamera() as RealisticCamera1?
        lateinit var client: IEmbeddedWidgetClient

        /** The client the X5 core would make for <camera id="cam1">, given its surface and rect. */
        fun insert(data: JSONObject = JSONObject().put("cameraId", "cam1").put("webviewId", pageCore.pageCoreId)) {
            // The component JSON goes into the map as a string under data. The client then gets a
            // surface and a 160 by 120 rect, and the screen idles so that posted work runs.
            client = pageCore.getEmbeddedManager().createWidgetClient("camera", mapOf("data" to data.toString()), Widget())!!
            client.onSurfaceCreated(Surface(SurfaceTexture(0)))
            client.onRectChanged(Rect(0, 0, 160, 120))
            screen.idle()
        }

        fun clickScope(button: Int) {
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            screen.idle()
        }

        /** The page's "updateCamera" through its JS bridge; the answer it gets. */
        fun update(params: JSONObject): String? {
            val bridge = shadowOf(webView).getJavascriptInterface(WebViewEngine.JS_INTERFACE_NAME) as JsBridgeInterface
            // The params get this page's webviewId so the call reaches this page's camera; the
            // answer is the page's last script after idling.
            bridge.invokeHandler("updateCamera", params.put("webviewId", pageCore.pageCoreId).toString(), 7)
            screen.idle()
            return script
        }

        /** The Camera1 device the camera has open. */
        fun device(): Camera? = RealisticCamera1::class.java.getDeclaredField("controller").let { f ->
            f.isAccessible = true
            // Reads the controller field of RealisticCamera1 and then that controller's camera
            // field by reflection; renaming either field makes this helper throw
            // NoSuchFieldException.
            val controller = f.get(camera)
            controller.javaClass.getDeclaredField("camera").apply { isAccessible = true }.get(controller) as Camera?
        }

        /** The program's request for runtime permissions (a headless fragment), if one is open. */
        fun permissionRequest() = screen.activity.fragmentManager.fragments
            .singleOrNull { it.tag?.startsWith("fin.permission_fragment_") == true }

        /** Inserts the camera with the scope allowed and the permission granted; waits for it to open. */
        fun open(): RealisticCamera1 {
            // With the permission granted before insert, allowing the scope is the only step left
            // before insertCamera:ok.
            shadowOf(screen.activity.application).grantPermissions(Manifest.permission.CAMERA)
            insert()
            clickScope(AlertDialog.BUTTON_POSITIVE)
            waitFor { script?.contains("insertCamera:ok") == true }
            return camera!!
        }
    }

    private fun onPage(block: Page.() -> Unit) = AppletScreen().use { screen ->
        screen.idle(3)
        Page(screen).block()
    }

    @Before
    fun cameras() {
        ShadowCamera.clearCameraInfo()
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
    }

    @Test
    fun insertAsksTheScopeThenThePermissionThenOpensTheBackCamera() = onPage {
        // The scope dialog comes before any permission fragment, and allowing the scope alone
        // opens no camera; feeding the fragment a granted CAMERA result finishes the insert.
        insert()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)          // the scope first
        assertNull(permissionRequest())
        clickScope(AlertDialog.BUTTON_POSITIVE)
        assertNull(camera)
        shadowOf(screen.activity.application).grantPermissions(Manifest.permission.CAMERA)
        permissionRequest()!!.onRequestPermissionsResult(0x5E1,
            arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitFor { script?.contains("insertCamera:ok") == true }
        assertTrue(script!!.contains("'onTongcengWidgetCreate_cam1'"))
        // The insert answer's JSON lies between the script's first and last commas, and its
        // maxZoom is the 4 set by the DeviceCamera shadow.
        assertEquals(4, JSONObject(script!!.substringAfter(",").substringBeforeLast(",")).getInt("maxZoom"))
        // The back camera, registered as id 0, is the one opened.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
        assertTrue(shadowOf(device()).isPreviewing)
    }

    @Test
    fun refusedScopeAndRefusedPermissionAnswerTheirFailures() = onPage {
        insert()
        // Refusing the scope answers insertCamera:fail auth deny and opens no camera.
        clickScope(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(script!!.contains("insertCamera:fail auth deny"))
        assertNull(camera)

        // A second page camera, the scope now allowed, the permission refused for good.
        shadowOf(screen.activity.application).denyPermissions(Manifest.permission.CAMERA)
        // Storing an ALLOW status for scope.camera skips the dialog, so the permission fragment is
        // already open right after cam2 is inserted.
        com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager(screen.activity, host.appId)
            .updateAppletScope(com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean("scope.camera",
                com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean.Status.ALLOW))
        insert(JSONObject().put("cameraId", "cam2").put("webviewId", pageCore.pageCoreId))
        permissionRequest()!!.onRequestPermissionsResult(0x5E1,
            arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        screen.idle()
        assertTrue(script!!.contains("'onTongcengWidgetCreate_cam2'"))
        // The page still hears onTongcengWidgetCreate_cam2, but the denied result keeps the camera
        // closed.
        assertTrue(script!!.contains("insertCamera:fail unauthorized disableauthorized"))
        assertNull(camera)
    }

    @Test
    fun updateSetsFrameSizePositionAndFlash() = onPage {
        open()
        assertTrue(update(JSONObject().put("cname", "frameSize").put("frameSize", "large"))!!.contains("updateCamera:ok"))
        // Switching devicePosition to front reopens the device as id 1, the front camera
        // registered in cameras().
        assertTrue(update(JSONObject().put("cname", "devicePosition").put("data", "front"))!!.contains("updateCamera:ok"))
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        assertEquals(1, camera!!.cameraId())
        assertTrue(update(JSONObject().put("cname", "flash").put("data", "torch"))!!.contains("updateCamera:ok"))
        // The torch mode must reach both the device parameters and the hidden params kept for
        // camera id 1.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, device()!!.parameters.flashMode)
        assertEquals("torch", cameras.getHideParams(1).flash)
    }

    @Test
    fun takePhotoWritesTheJpegAndPreviewsAgain() = onPage {
        val camera = open()
        val output = File(screen.activity.cacheDir, "photo.jpg")
        var taken: File? = null
        // No idle comes between takePhoto and the assertion, so the callback must have set taken
        // before takePhoto returns.
        camera.takePhoto(output, object : AppletCamera.PhotoCallback {
            override fun onPhotoTaken(file: File?) { taken = file }
        })
        assertEquals(output, taken)
        assertTrue(output.exists())
        // The preview must be running again after the shot.
        assertTrue(shadowOf(device()).isPreviewing)
    }

    @Test
    fun setZoomZoomsUpToTheMaximum() = onPage {
        val camera = open()
        camera.setZoom(3)
        assertEquals(3, device()!!.parameters.zoom)
        // 9 is above the device's max-zoom of 4, so the zoom must stop at 4.
        camera.setZoom(9)
        assertEquals(4, device()!!.parameters.zoom)
    }

    @Test
    fun recordWritesBesideTheTargetAndStopAnswersWithIt() = onPage {
        // Registers an AAC audio encoder and an AVC video encoder that takes surface input; each
        // copies its input straight to its output through 8192-byte buffers.
        listOf(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1),
            MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480)).forEach { format ->
            val mime = format.getString(MediaFormat.KEY_MIME)!!
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(mime).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                    .setIsEncoder(true).apply {
                        if (mime.startsWith("video")) setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface))
                    }.build())
                .build())
            ShadowMediaCodec.addEncoder(mime, ShadowMediaCodec.CodecConfig(8192, 8192) { input, output -> output.put(input) })
        }
        // The audio source reports every read as filled in full, so audio capture always gets
        // data.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int = size
        })
        val camera = open()
        val output = File(screen.activity.cacheDir, "video.mp4")
        camera.startRecording(output, null)
        screen.idle()
        assertTrue(camera.isRecording())
        // While recording, the file is written at the target path plus .tmp.
        val written = File(output.path + ".tmp")
        assertTrue(written.exists())              // the muxer writes beside the target
        // Lets the recording run for 2.1 seconds of real time before stop.
        Thread.sleep(2100)
        var recorded: File? = null
        camera.stopRecording(object : AppletCamera.RecordCallback {
            override fun onRecorded(file: File) { recorded = file }
        })
        waitFor { recorded != null }
        // Stop answers with the target file, although neither that file nor the .tmp file remains
        // afterwards.
        assertEquals(output, recorded)
        assertFalse(camera.isRecording())
        // No GL draws the preview into the video encoder here: without video the recording is dropped.
        assertFalse(written.exists())
        assertFalse(output.exists())
    }

    @Test
    fun removeStopsTheCameraAndTellsThePage() = onPage {
        val camera = open()
        val device = device()!!
        // Destroying the client releases the device, clears the current camera and sends
        // onTongcengWidgetDestroy_cam1 to the page.
        client.onDestroy()
        screen.idle()
        assertTrue(shadowOf(device).isReleased)
        assertFalse(camera.isRunning())
        assertNull(cameras.currentCamera())
        assertTrue(script!!.contains("'onTongcengWidgetDestroy_cam1'"))
    }

    @Test
    fun pausesAndResumesWithTheActivity() = onPage {
        val camera = open()
        val device = device()!!
        // Pausing releases the device and leaves the camera paused. Resuming opens a new device,
        // so the preview check calls device() again, and the page hears onCameraInitDone.
        screen.controller.pause()
        assertTrue(shadowOf(device).isReleased)
        assertTrue(camera.isPaused())
        screen.controller.resume()
        screen.idle()
        assertTrue(camera.isRunning())
        assertTrue(shadowOf(device()).isPreviewing)
        assertTrue(script!!.contains("'onCameraInitDone'"))
    }
}
