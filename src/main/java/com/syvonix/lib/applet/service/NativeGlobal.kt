/*
 * Exposes native helpers to JavaScript through @JavascriptInterface methods, bound to a single
 * FinAppHomeActivity against which canvas lookups are made. createArrayBuffer turns the numbers of
 * a JS typed array into the matching java.nio buffer.
 */
package com.syvonix.lib.applet.service

import android.webkit.JavascriptInterface
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.canvas.CanvasManager
import com.syvonix.lib.applet.page.components.canvas.ICanvas
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.DoubleBuffer
import java.nio.FloatBuffer
import java.nio.IntBuffer
import java.nio.LongBuffer
import java.nio.ShortBuffer

internal class NativeGlobal private constructor(private val activity: FinAppHomeActivity) {

    companion object {

        private val nativeGlobalCache = HashMap<String, NativeGlobal>()

        private const val TAG = "NativeGlobal"

    }

    @JavascriptInterface
    fun helloWorld() {
        FLog.d(TAG, "helloWorld")
    }

    @JavascriptInterface
    fun Canvas(canvasId: String): ICanvas {
        FLog.d(TAG, "Canvas create")
        return CanvasManager.obtain(activity).getCanvas(canvasId) as ICanvas
    }

    @JavascriptInterface
    fun createArrayBuffer(type: String, data: DoubleArray): Buffer {
        return when (type) {
            "Uint8Array", "Int8Array", "Uint8ClampedArray" -> ByteBuffer.wrap(ByteArray(data.size) {
                data[it].toInt().toByte()
            })
            "Int16Array", "Uint16Array" -> ShortBuffer.wrap(ShortArray(data.size) {
                data[it].toInt().toShort()
            })
            "Uint32Array", "Int32Array" -> IntBuffer.wrap(IntArray(data.size) {
                data[it].toLong().toInt()
            })
            "BigInt64Array", "BigUint64Array" -> LongBuffer.wrap(LongArray(data.size) {
                data[it].toLong()
            })
            "Float32Array" -> FloatBuffer.wrap(FloatArray(data.size) {
                data[it].toFloat()
            })
            "Float64Array" -> DoubleBuffer.wrap(data)
            else -> throw IllegalArgumentException("Unsupported argument type($type)")
        }
    }

}
