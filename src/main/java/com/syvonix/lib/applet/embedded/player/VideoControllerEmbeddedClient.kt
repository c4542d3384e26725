/*
 * Draws a shared video player onto an embedded widget's surface and forwards the widget's touches
 * to that player's controller. The player is fetched afresh from the VideoEmbeddedClients holder
 * on every call, so a replaced holder takes effect at once, and a missing one turns drawing and
 * touch handling into no-ops. Frame notifications trigger a redraw, which is held back until the
 * surface has existed for 500 ms.
 */
package com.syvonix.lib.applet.embedded.player

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.MotionEvent
import android.view.Surface
import com.syvonix.lib.applet.media.video.VideoPlayer
import com.syvonix.lib.applet.media.video.VideoSurfaceRenderer
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.embedded.SurfaceEmbeddedClient
import com.syvonix.lib.applet.utils.MainHandler
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

class VideoControllerEmbeddedClient(
    pageCore: PageCore,
    params: Map<String, String>,
    widget: IEmbeddedWidget,
    private val videoEmbeddedClients: VideoEmbeddedClients
) :
    SurfaceEmbeddedClient(pageCore, params, widget), VideoSurfaceRenderer.Callback {

    /**
     * This is reset on each surface creation; once true, onFrameAvailable stops scheduling
     * retries.
     */
    private var surfaceReady = false
    private var lastSurfaceCreatedTime: Long = 0

    companion object {
        private const val TAG = "VideoControllerEmbeddedWC"
    }

    fun getVideoPlayer(): VideoPlayer? {
        return videoEmbeddedClients.getPlayerHolder()?.getVideoPlayer()
    }

    override val viewId: String?
        get() = getVideoPlayer()?.playerId

    override fun drawOnCanvas(canvas: Canvas, surface: Surface?) = drawVideo(canvas, surface)

    override fun dispatchTouch(convertEvent: MotionEvent): Boolean = onControllerTouchEvent(convertEvent)

    override fun drawVideo(canvas: Canvas, surface: Surface?) {
        if (getVideoPlayer() == null) {
            videoEmbeddedClients.getPlayerHolder()?.getVideoPlayer()
        }
        if (getVideoPlayer() == null) {
            return
        }
        // Clearing to transparent first keeps the previous frame from showing through; exceptions
        // from the player's draw are only printed.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        try {
            getVideoPlayer()?.draw(canvas, surface)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) {
            return false
        }
        super.onTouchEvent(event)
        // The result depends only on the player's shouldConsumeTouch; with no player the event is
        // reported as not consumed.
        return getVideoPlayer()?.shouldConsumeTouch() == true
    }

    override fun onControllerTouchEvent(event: MotionEvent): Boolean {
        FLog.d(TAG, "onTouchEvent event: $event")
        val videoPlayer = getVideoPlayer()
        FLog.d(TAG, "onTouchEvent videoPlayer: $videoPlayer")
        if (videoPlayer == null) {
            return false
        }
        val videoController = videoPlayer.getController()
        // The controller's own dispatch decides whether the touch is consumed.
        return videoController.dispatchTouchEvent(event)
    }

    override fun onFrameAvailable() {
        // Redraw only once the surface has existed for more than 500 ms; until then retry about every frame.
        if (System.currentTimeMillis() - lastSurfaceCreatedTime > 500) {
            drawClient()
            surfaceReady = true
        }
        // For example, a frame 100 ms after creation misses the check, then retries every 16 ms
        // until about 516 ms, roughly 26 retries, when it draws.
        if (!surfaceReady) {
            MainHandler.getHandler().postDelayed({
                onFrameAvailable()
            }, 16)
        }
    }

    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        lastSurfaceCreatedTime = System.currentTimeMillis()
        surfaceReady = false
    }
}
