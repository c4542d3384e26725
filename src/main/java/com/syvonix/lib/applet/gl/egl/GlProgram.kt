/*
 * Replaces the Texture2dProgram of a public GL sample: the GLES 2 shader program that draws a
 * texture (an external OES texture, as a SurfaceTexture gives) through a texture matrix.
 */
package com.syvonix.lib.applet.gl.egl

import android.opengl.GLES11Ext
import android.opengl.GLES20

/**
 * programType is stored, but the program is always built from the external-OES fragment shader.
 */
class GlProgram(val programType: GlProgramType) {

    enum class GlProgramType {
        TEXTURE_EXT
    }

    /**
     * ProgramRenderer binds and creates its textures on this target.
     */
    val textureTarget: Int = GLES11Ext.GL_TEXTURE_EXTERNAL_OES

    /**
     * Built during construction, so a GL context must be current on the calling thread. Compile or
     * link errors throw IllegalStateException.
     */
    var handle: Int = createProgram(VERTEX_SHADER, FRAGMENT_SHADER_EXT)
        private set

    /**
     * Property initialisers run in order, so these lookups must stay below handle.
     */
    val positionLocation: Int = GLES20.glGetAttribLocation(handle, "aPosition")
    val textureCoordLocation: Int = GLES20.glGetAttribLocation(handle, "aTextureCoord")
    val mvpMatrixLocation: Int = GLES20.glGetUniformLocation(handle, "uMVPMatrix")
    val texMatrixLocation: Int = GLES20.glGetUniformLocation(handle, "uTexMatrix")

    fun release() {
        GLES20.glDeleteProgram(handle)
        // -1 marks the program as released.
        handle = -1
    }

    private fun createProgram(vertexSource: String, fragmentSource: String): Int {
        val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource)
        val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource)
        val program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, vertexShader)
        GLES20.glAttachShader(program, fragmentShader)
        GLES20.glLinkProgram(program)
        // Attached shaders deleted here are only flagged for deletion, and GL frees them with the
        // program.
        GLES20.glDeleteShader(vertexShader)
        GLES20.glDeleteShader(fragmentShader)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
        if (status[0] != GLES20.GL_TRUE) {
            // The log is read before the program is deleted, since it is gone afterwards.
            val log = GLES20.glGetProgramInfoLog(program)
            GLES20.glDeleteProgram(program)
            throw IllegalStateException("Could not link program: $log")
        }
        return program
    }

    private fun loadShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        if (status[0] == 0) {
            // The log is read before deletion so the exception can carry the compiler's message.
            val log = GLES20.glGetShaderInfoLog(shader)
            GLES20.glDeleteShader(shader)
            throw IllegalStateException("Could not compile shader $type: $log")
        }
        return shader
    }

    companion object {
        /**
         * Positions pass through uMVPMatrix (identity in ProgramRenderer), and texture coordinates
         * through uTexMatrix, such as a SurfaceTexture's transform.
         */
        private const val VERTEX_SHADER = """
            uniform mat4 uMVPMatrix;
            uniform mat4 uTexMatrix;
            attribute vec4 aPosition;
            attribute vec4 aTextureCoord;
            varying vec2 vTextureCoord;
            void main() {
                gl_Position = uMVPMatrix * aPosition;
                vTextureCoord = (uTexMatrix * aTextureCoord).xy;
            }
        """

        /**
         * The extension directive is required to sample the external texture through
         * samplerExternalOES.
         */
        private const val FRAGMENT_SHADER_EXT = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 vTextureCoord;
            uniform samplerExternalOES sTexture;
            void main() {
                gl_FragColor = texture2D(sTexture, vTextureCoord);
            }
        """
    }
}
