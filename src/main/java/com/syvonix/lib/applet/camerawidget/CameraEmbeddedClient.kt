/*
 * Shows a camera preview as a widget embedded in a page, configured from the JSON in the "data"
 * param. Two events can start the camera: `onSurfaceCreated` and `onRectChanged`. Whichever of
 * them leaves both a surface and a non-empty preview rect set goes on to ask the applet scope and
 * then the Android camera permission. Only once both are granted does `openCamera` open a
 * `RealisticCamera1` and publish an insertCamera result event. The camera reads its target surface
 * and size back through the `CameraSurfaceProvider` methods. After the camera starts, page
 * close/open pause and resume it, size changes restart previewing, and `onDestroy` stops and
 * unregisters it.
 */
package com.syvonix.lib.applet.camerawidget

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.Surface
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.camera.CameraSurfaceProvider
import com.syvonix.lib.applet.camera.CameraManager
import com.syvonix.lib.applet.camera.realistic.RealisticCamera
import com.syvonix.lib.applet.camera.realistic.RealisticCamera1
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.dp2pixels
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.PageNavigationListener
import com.syvonix.lib.applet.embedded.EmbeddedWidgetClient
import com.syvonix.lib.applet.page.components.embed.EmbeddedWidgetEvents
import com.syvonix.lib.applet.utils.IntSize
import com.syvonix.lib.applet.utils.MainHandler
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import org.json.JSONObject

class CameraEmbeddedClient(
    pageCore: PageCore,
    params: Map<String, String>,
    widget: IEmbeddedWidget
) : EmbeddedWidgetClient(pageCore, params, widget), CameraSurfaceProvider {

    /**
     * Resolved on first use from the page host, so every client on the same host goes through the
     * manager that `CameraManager.getInstance` returns for it.
     */
    private val cameraManager by lazy { CameraManager.getInstance(pageCore.host) }
    /**
     * Parsed lazily on first access, which happens through `viewId`, the camera setup or
     * `openCamera`.
     */
    private val cameraParams by lazy {
        gSon.fromJson(params["data"] as? String, CameraParams::class.java)
    }

    /**
     * The camera gets this client as its surface provider, and is tagged with the camera id,
     * webview id and page core id from the parsed params.
     */
    private val camera by lazy {
        RealisticCamera1(context, this).apply {
            putContextParam(R.id.fin_applet_camera_id, cameraParams.cameraId)
            putContextParam(R.id.fin_applet_camera_webview_id, cameraParams.webviewId)
            putContextParam(R.id.fin_applet_camera_page_core_id, pageCore.pageCoreId)
        }
    }

    private val context: Context
        get() = pageCore.context

    /**
     * Becomes true once `openCamera` has asked for the camera to open, not when the open callback
     * fires; it selects the resize path in `onRectChanged` and the cleanup in `onDestroy`.
     */
    private var started = false
    /**
     * The size reported by `getSize`, in pixels; after start it changes only when width or height
     * differ from `pendingRect`.
     */
    private val previewRect = Rect()
    private val pendingRect = Rect()
    private var surface: Surface? = null
    private var authorizing: Boolean = false
    /**
     * Closing the page pauses the camera; opening resumes it only if it is paused.
     */
    private val onPageCoreDisplayListener by lazy {
        object : PageNavigationListener {
            override fun onClose(closeType: String) {
                super.onClose(closeType)
                camera.pause()
            }

            override fun onOpen(openType: String) {
                super.onOpen(openType)
                if (camera.isPaused()) {
                    camera.resume()
                }
            }
        }
    }

    init {
        pageCore.addPageNavigationListener(onPageCoreDisplayListener)
    }

    override val viewId: String?
        get() = cameraParams.cameraId

    override fun getCameraId(): String = camera.cameraId().toString()

    override fun getSize(): IntSize = IntSize(previewRect.width(), previewRect.height())

    /**
     * Throws if no surface has arrived yet; camera opening is gated on a non-null surface, so the
     * camera only reaches this after `onSurfaceCreated`.
     */
    override fun getSurface(): Surface = surface!!

    override fun onDestroy() {
        super.onDestroy()
        pageCore.removePageNavigationListener(onPageCoreDisplayListener)
        if (started) {
            camera.stop()
            cameraManager.removeCamera(camera)
        }
    }

    /**
     * The rect arrives in dp and is converted to pixels. After start, a move that keeps the size
     * is ignored, for example 0,0,100,100 to 10,10,110,110. A change from 100x100 to 200x100
     * updates `previewRect` and restarts a running preview.
     */
    override fun onRectChanged(rect: Rect?) {
        super.onRectChanged(rect)
        rect ?: return
        pendingRect.set(
            rect.left.dp2pixels(context),
            rect.top.dp2pixels(context),
            rect.right.dp2pixels(context),
            rect.bottom.dp2pixels(context)
        )
        if (started) {
            if (pendingRect.width() != previewRect.width() || pendingRect.height() != previewRect.height()) {
                previewRect.set(pendingRect)
                if (camera.isPreviewing()) {
                    camera.restartPreview()
                }
            }
        } else {
            // Before start, every rect is taken as is and may be the last condition needed to
            // begin authorization.
            previewRect.set(pendingRect)
            requestCameraAuthorization()
        }
    }

    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        surface ?: return
        // Kept for `getSurface`; a null surface is ignored and leaves any earlier one in place.
        this.surface = surface
        requestCameraAuthorization()
    }

    private fun openCamera() {
        // Any `devicePosition` other than "front", including a missing one, selects the back
        // camera.
        val cameraId: Int = if (cameraParams.devicePosition != "front") {
            (camera.cameraIds().back() as Number).toInt()
        } else {
            (camera.cameraIds().front() as Number).toInt()
        }
        val prefs = RealisticCamera.Options(
            cameraParams.resolutionCompat,
            cameraParams.mode,
            cameraParams.flash,
            cameraParams.frameSize
        )
        // Registered before opening, matching the `removeCamera` in `onDestroy`, which only runs
        // once `started` is true.
        cameraManager.addCamera(camera)
        camera.open(cameraId, prefs, object : RealisticCamera.OpenCallback {
            override fun onOpened(status: RealisticCamera.Options) {
                // The event name is keyed on the widget's camera id, and the payload carries the
                // camera's `maxZoom` from the opened options.
                pageCore.publishEvent(
                    EmbeddedWidgetEvents.eventName(cameraParams.cameraId.toString()),
                    JSONObject()
                        .put("errMsg", "insertCamera:ok")
                        .put("maxZoom", status.maxZoom()).toString()
                )
                if (status.needFrameListener()) {
                    camera.setFrameListener(CameraFrameListener(pageCore))
                }
                // The hidden flag is recorded per webview; a camera inserted as hidden is paused
                // as soon as it opens.
                cameraManager.setCameraHidden(cameraParams.webviewId, cameraParams.hide)
                if (cameraParams.hide) {
                    cameraManager.currentCamera()?.pause()
                }
            }
        })
        started = true
    }

    /**
     * Each guard returns quietly, so a later surface or rect event can retry until one call gets
     * through.
     */
    private fun requestCameraAuthorization() {
        if (surface == null) {
            return
        }
        if (previewRect.isEmpty) {
            return
        }
        if (authorizing) {
            return
        }
        authorizing = true
        // The context must be an `Activity` for the permission check. The outcomes give three
        // different failure messages: scope denied gives "auth deny", runtime permission denied
        // gives "unauthorized", and never-ask gives "unauthorized disableauthorized".
        MainHandler.getHandler().post {
            val host = pageCore.host
            val scopeManager = AppletScopeManager(context, host.appId)
            val scopeRequest = ScopeRequest()
            scopeRequest.addScope("scope.camera")
            scopeManager.requestScope(host, scopeRequest) {
                if (it) {
                    (context as Activity).checkPermissions(arrayOf(Manifest.permission.CAMERA),
                        granted = {
                            scopeManager.authResultCallback("scope.camera", true)
                            openCamera()
                        }, denied = {
                            scopeManager.authResultCallback("scope.camera", false)
                            pageCore.publishEvent(
                                EmbeddedWidgetEvents.eventName(cameraParams.cameraId.toString()),
                                JSONObject()
                                    .put("errMsg", "insertCamera:fail unauthorized")
                                    .toString()
                            )
                        }, disableNeverAsking = {
                            scopeManager.authResultCallback("scope.camera", false)
                            pageCore.publishEvent(
                                EmbeddedWidgetEvents.eventName(cameraParams.cameraId.toString()),
                                JSONObject()
                                    .put("errMsg", "insertCamera:fail unauthorized disableauthorized")
                                    .toString()
                            )
                        })
                } else {
                    scopeManager.authResultCallback("scope.camera", false)
                    pageCore.publishEvent(
                        EmbeddedWidgetEvents.eventName(cameraParams.cameraId.toString()),
                        JSONObject()
                            .put("errMsg", "insertCamera:fail auth deny")
                            .toString()
                    )
                }
            }
            // Already set before posting, so two calls in the same main-loop turn cannot both pass
            // the check above; once set it is never cleared, so authorization is asked at most
            // once per client.
            this.authorizing = true
        }
    }

}
