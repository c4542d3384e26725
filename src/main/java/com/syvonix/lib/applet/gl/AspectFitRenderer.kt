/*
 * Draws a texture through ProgramRenderer into a GL viewport computed from contentSize and
 * viewSize, so the content keeps its aspect ratio. Each size setter recomputes the viewport, which
 * keeps its previous value while either size is empty; draw applies the viewport before
 * delegating.
 */
package com.syvonix.lib.applet.gl

import android.graphics.Rect
import android.opengl.GLES20
import com.syvonix.lib.applet.gl.egl.GlProgram
import com.syvonix.lib.applet.gl.egl.ProgramRenderer
import com.syvonix.lib.applet.camera.size.MutableSize
import kotlin.math.max

class AspectFitRenderer(name: String, program: GlProgram) : ProgramRenderer(program) {

    companion object

    val contentSize = MutableSize(0, 0)

    val viewSize = MutableSize(0, 0)

    private val viewport = Rect()

    // Scales the content to cover the whole view, centered.
    private fun updateViewport() {
        if (contentSize.isEmpty() || viewSize.isEmpty()) {
            return
        }
        // Example: 1280x720 content in a 1080x1920 view gives a scale of max(0.84375, 2.667) =
        // 2.667, a size of 3413x1920, x = (1080 - 3413) / 2 = -1166 and y = 0, so the sides extend
        // past the view.
        val scale = max(viewSize.getWidth().toFloat() / contentSize.getWidth(), viewSize.getHeight().toFloat() / contentSize.getHeight())
        val width = (contentSize.getWidth() * scale).toInt()
        val height = (contentSize.getHeight() * scale).toInt()
        val x = (viewSize.getWidth() - width) / 2
        val y = (viewSize.getHeight() - height) / 2
        viewport.set(x, y, x + width, y + height)
    }

    fun setContentSize(width: Int, height: Int) {
        contentSize.setWidth(width)
        contentSize.setHeight(height)
        updateViewport()
    }

    fun setViewSize(width: Int, height: Int) {
        viewSize.setWidth(width)
        viewSize.setHeight(height)
        updateViewport()
    }

    override fun draw(textureId: Int, transformMatrix: FloatArray) {
        // While the viewport is empty, the viewport GL already has set stays in effect.
        if (!viewport.isEmpty) {
            GLES20.glViewport(viewport.left, viewport.top, viewport.width(), viewport.height())
        }
        super.draw(textureId, transformMatrix)
    }

}
