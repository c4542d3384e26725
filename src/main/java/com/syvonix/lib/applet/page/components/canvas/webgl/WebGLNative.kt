/*
 * Exposes two WebGL extension objects whose methods log a debug line under the WebGLNative tag and
 * then pass their arguments unchanged to private JNI functions of the same name. The native
 * library named webgl is loaded in the object initializer, so the first access to either extension
 * property triggers that load before any native call can run. Callers reach native code only
 * through the OESVertexArrayObject and ANGLEInstancedArrays interfaces, and return values come
 * straight back from the native side.
 */
package com.syvonix.lib.applet.page.components.canvas.webgl

import android.util.Log

object WebGLNative {
    private const val TAG = "WebGLNative"

    init {
        // Runs once, before any external function is usable; if the library cannot be found, the
        // first touch of WebGLNative fails with UnsatisfiedLinkError.
        System.loadLibrary("webgl")
    }

    /**
     * JNI resolves each of these by the full class and method name inside the webgl library, so
     * renaming or moving them breaks the binding.
     */
    private external fun bindVertexArrayOES(va: Int)
    private external fun createVertexArrayOES(): Int
    private external fun deleteVertexArrayOES(va: Int)
    private external fun isVertexArrayOESv(va: Int): Boolean
    private external fun drawArraysInstancedANGLE(mode: Int, first: Int, count: Int, primcount: Int)
    private external fun drawElementsInstancedANGLE(mode: Int, count: Int, type: Int, offset: Int, primcount: Int)
    private external fun vertexAttribDivisorANGLE(index: Int, divisor: Int)

    val extOESVertexArrayObject = object : OESVertexArrayObject {

        override fun bindVertexArrayOES(va: Int) {
            Log.d(TAG, "bindVertexArrayOES")
            // The qualified receiver is required because an unqualified call here would resolve to
            // this override itself and recurse without end.
            this@WebGLNative.bindVertexArrayOES(va)
        }

        override fun createVertexArrayOES(): Int {
            Log.d(TAG, "createVertexArrayOES")
            return this@WebGLNative.createVertexArrayOES()
        }

        override fun deleteVertexArrayOES(va: Int) {
            Log.d(TAG, "deleteVertexArrayOES")
            this@WebGLNative.deleteVertexArrayOES(va)
        }

        override fun isVertexArrayOESv(va: Int): Boolean {
            Log.d(TAG, "isVertexArrayOESv")
            return this@WebGLNative.isVertexArrayOESv(va)
        }
    }

    /**
     * Same pattern as the vertex array object: log the method name, then forward every argument
     * with no checks of mode, counts or divisor.
     */
    val extANGLEInstancedArrays = object : ANGLEInstancedArrays {

        override fun drawArraysInstancedANGLE(mode: Int, first: Int, count: Int, primcount: Int) {
            Log.d(TAG, "drawArraysInstancedANGLE")
            this@WebGLNative.drawArraysInstancedANGLE(mode, first, count, primcount)
        }

        override fun drawElementsInstancedANGLE(mode: Int, count: Int, type: Int, offset: Int, primcount: Int) {
            Log.d(TAG, "drawElementsInstancedANGLE")
            this@WebGLNative.drawElementsInstancedANGLE(mode, count, type, offset, primcount)
        }

        override fun vertexAttribDivisorANGLE(index: Int, divisor: Int) {
            Log.d(TAG, "vertexAttribDivisorANGLE")
            this@WebGLNative.vertexAttribDivisorANGLE(index, divisor)
        }
    }


    interface OESVertexArrayObject {
        fun bindVertexArrayOES(va: Int)
        fun createVertexArrayOES(): Int
        fun deleteVertexArrayOES(va: Int)
        fun isVertexArrayOESv(va: Int): Boolean
    }

    interface ANGLEInstancedArrays {
        fun drawArraysInstancedANGLE(mode: Int, first: Int, count: Int, primcount: Int)
        fun drawElementsInstancedANGLE(mode: Int, count: Int, type: Int, offset: Int, primcount: Int)
        fun vertexAttribDivisorANGLE(index: Int, divisor: Int)
    }
}
