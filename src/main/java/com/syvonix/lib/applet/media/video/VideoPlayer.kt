package com.syvonix.lib.applet.media.video

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout

/**
 * The view of one video: a TextureView the player service draws the video on, and a controller
 * layer above it. It carries the page id and player id of the player it shows. A same-layer video
 * is drawn into the page's widget surface, so its own texture stays hidden.
 */
@SuppressLint("ViewConstructor")
open class VideoPlayer(context: Context) : FrameLayout(context), TextureView.SurfaceTextureListener {

    var pageId: Int = 0

    var playerId: String = ""

    var sameLayer: Boolean = false

    /** True once the player has drawn a frame on this view's surface. */
    var isFirstFrameRendered: Boolean = false
        private set

    private var surface: Surface? = null

    private val surfaceListeners = mutableListOf<(Surface) -> Unit>()

    private val textureView = TextureView(context).also {
        it.surfaceTextureListener = this
        addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    private val controller = FrameLayout(context).also {
        addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** Hands the view's surface to [listener], now if it has one, else once it is available. */
    fun addListener(listener: (Surface) -> Unit) {
        val current = surface
        if (current != null) listener(current) else surfaceListeners.add(listener)
    }

    /** Lays the view out for a same-layer video (drawn into the widget surface) or a native one. */
    fun setFullscreenLayout(sameLayer: Boolean) {
        textureView.visibility = if (sameLayer) View.GONE else View.VISIBLE
    }

    /** Draws the controller onto the same-layer widget's canvas; the video goes to its surface. */
    fun draw(canvas: Canvas, surface: Surface?) {
        if (surface != null && surface != this.surface) {
            this.surface = surface
            surfaceListeners.toList().also { surfaceListeners.clear() }.forEach { it(surface) }
        }
        controller.draw(canvas)
    }

    /** A touch on the same-layer widget goes to the controller while it shows anything. */
    fun shouldConsumeTouch(): Boolean = controller.visibility == View.VISIBLE && controller.childCount > 0

    fun getController(): View = controller

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        val created = Surface(texture)
        surface = created
        surfaceListeners.toList().also { surfaceListeners.clear() }.forEach { it(created) }
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
    }

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        surface?.release()
        surface = null
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {
        isFirstFrameRendered = true
    }
}
