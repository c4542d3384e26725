/*
 * Replaces the FullFrameRect of a public GL sample: draws a texture over the whole viewport with
 * a GlProgram, through the texture's transform matrix.
 */
package com.syvonix.lib.applet.gl.egl

import android.opengl.GLES20
import android.opengl.Matrix
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

open class ProgramRenderer(private var program: GlProgram?) {

    private val vertices = floatBuffer(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
    private val textureCoords = floatBuffer(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)
    private val identity = FloatArray(16).also { Matrix.setIdentityM(it, 0) }

    /**
     * A new texture of the program's target, with linear filtering and clamped edges.
     */
    fun createTexture(): Int {
        val target = program?.textureTarget ?: throw IllegalStateException("released")
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        GLES20.glBindTexture(target, textures[0])
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        return textures[0]
    }

    open fun draw(textureId: Int, transformMatrix: FloatArray) {
        val program = program ?: return
        GLES20.glUseProgram(program.handle)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(program.textureTarget, textureId)
        GLES20.glUniformMatrix4fv(program.mvpMatrixLocation, 1, false, identity, 0)
        GLES20.glUniformMatrix4fv(program.texMatrixLocation, 1, false, transformMatrix, 0)
        GLES20.glEnableVertexAttribArray(program.positionLocation)
        GLES20.glVertexAttribPointer(program.positionLocation, 2, GLES20.GL_FLOAT, false, 8, vertices)
        GLES20.glEnableVertexAttribArray(program.textureCoordLocation)
        GLES20.glVertexAttribPointer(program.textureCoordLocation, 2, GLES20.GL_FLOAT, false, 8, textureCoords)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(program.positionLocation)
        GLES20.glDisableVertexAttribArray(program.textureCoordLocation)
        GLES20.glBindTexture(program.textureTarget, 0)
        GLES20.glUseProgram(0)
    }

    /**
     * Frees the program; with doEglCleanup false the EGL context is already gone, so only the
     * reference is dropped.
     */
    fun release(doEglCleanup: Boolean) {
        if (doEglCleanup) {
            program?.release()
        }
        program = null
    }

    private fun floatBuffer(vararg values: Float): FloatBuffer =
        ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
            put(values)
            position(0)
        }
}
