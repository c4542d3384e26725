/*
 * Takes recorded audio frames and hands them to the JavaScript side in fixed-size segments, on its
 * own looper thread. start() picks the mode. With a J2V8 engine, bytes are regrouped in a
 * ByteBuffer and injected straight into the engine. Otherwise they are appended to a temp cache
 * file, and each segment is announced as a temp URL with its offset and size. enqueueFrame() feeds
 * the thread through its Handler, and stop() or the last frame ends the thread and removes the
 * cache file.
 */
package com.syvonix.mop.plugins.apis.media

import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.StatFs

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.service.j2v8.J2V8Engine
import com.syvonix.lib.applet.utils.FinFileResourceUtil

import org.json.JSONObject

import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue

import kotlin.concurrent.thread

class AudioFrameWriter(private val host: Host, private val invokeByJSSDK: Boolean) {
    private var recording: Boolean = false
    private var frameBuffer: ByteBuffer? = null
    private var handler: Handler? = null
    /**
     * Holds frames between enqueueFrame calls; each message takes the oldest entry, so processing
     * trails the incoming frames by one.
     */
    private val frameQueue = LinkedBlockingQueue<ByteArray>()
    private var isJ2V8 = false
    private var outputStream: FileOutputStream? = null
    private var cacheFile: File? = null
    /**
     * Set in start() to the free bytes on the data partition; the cache file may grow to half of
     * this.
     */
    private var cacheLimit = 0L

    private fun clearState() {
        frameQueue.clear()
        frameBuffer = null
        outputStream = null
        cacheFile = null
        handler = null
    }

    private fun startWriterThread(): Thread {
        // The Handler is published to the field only after Looper.prepare() runs here, so
        // enqueueFrame() drops frames that arrive before this thread is looping.
        return thread {
            Looper.prepare()
            val looper = Looper.myLooper() ?: return@thread
            // Read position of the next frame segment inside the cache file
            var offset = 0L
            val mHandler = object : Handler(looper) {
                override fun handleMessage(msg: Message) {
                    // An arg1 of -1 is the quit signal from stop() and stopWithDelayedDelete(); it
                    // closes the cache stream and ends this looper.
                    if (msg.arg1 == -1) {
                        (msg.obj as? FileOutputStream)?.close()

                        if (handler === this) {
                            handler = null
                        }
                        looper.quit()
                        return
                    }

                    val frame = msg.obj as? ByteArray ?: return
                    // frameSize is the segment length the caller asks for; when it changes, the
                    // buffer is reallocated and any partly filled bytes are lost.
                    val frameSize = msg.data.getLong("frameSize")
                    val isLastFrame = msg.data.getBoolean("isLastFrame")
                    val buffer = frameBuffer
                    if (buffer == null || buffer.limit() != frameSize.toInt()) {
                        frameBuffer = ByteBuffer.allocate(frameSize.toInt())
                    }

                    if (isJ2V8) {
                        if (isLastFrame) {
                            // The last segment is what the buffer holds so far plus this frame.
                            val buffered = bufferToBytes(frameBuffer!!).copyOf(frameBuffer!!.position())
                            injectFrameToEngine(buffered + frame, true)
                        } else {
                            if (frameBuffer!!.remaining() >= frame.size) {
                                frameBuffer!!.put(frame)
                            } else {
                                // A frame that overflows the segment fills the buffer with its
                                // head, the full segment is injected, and its tail starts the next
                                // one; e.g. a 4096 segment holding 3000 bytes plus a 2048-byte
                                // frame injects 4096 bytes and keeps 952.
                                val frameBufLimit = frameBuffer!!.remaining()
                                frameBuffer!!.put(frame, 0, frameBufLimit)
                                val frameData = bufferToBytes(frameBuffer!!)
                                injectFrameToEngine(frameData, false)
                                frameBuffer!!.rewind()
                                frameBuffer!!.put(frame, frameBufLimit, frame.size - frameBufLimit)
                            }
                        }
                    } else {
                        // Caching stops once the file reaches half the free space measured in
                        // start(); the frame is dropped and an error is reported.
                        if ((cacheFile?.length() ?: 0L) >= cacheLimit / 2) {
                            val result = JSONObject()
                            result.put("errMsg", "onFrameRecorded:fail frame cache is up to limit")
                            sendToJSBridge(result)
                            return
                        }

                        outputStream?.let {
                            it.write(frame)
                            it.flush()
                        }

                        val file = cacheFile ?: return
                        // Bytes written but not yet announced; offset marks the start of the next
                        // segment.
                        val frameSizeInCache = file.length() - offset
                        // 等待缓存中的音频帧达到分段计算要求之后丢给H5
                        if (frameSizeInCache < frameSize && !isLastFrame) {
                            return
                        }
                        // The last segment carries whatever remains, which may be shorter or
                        // longer than frameSize.
                        val transferSize = if (isLastFrame) {
                            frameSizeInCache
                        } else {
                            frameSize
                        }
                        val url = FinFileResourceUtil.createTempUrl(file,
                                "offset" to offset.toString(),
                                "frameSize" to transferSize.toString(),
                                "event" to "onFrameRecorded")
                        val result = JSONObject()
                        val data = JSONObject()
                        data.put("url", url)
                        data.put("isLastFrame", isLastFrame)
                        result.put("data", data)
                        result.put("method", "onFrameRecorded")
                        sendToJSBridge(result)
                        // e.g. with a 5000-byte file, offset 0 and frameSize 4096, bytes 0-4095
                        // are announced and 904 wait for more frames.
                        offset += frameSize
                    }

                    if (isLastFrame) {
                        stopWithDelayedDelete()
                    }
                }
            }
            handler = mHandler
            Looper.loop()
        }
    }

    /**
     * After the last frame, the cache file is deleted on the main thread one second later, so it
     * still exists just after its final URL is sent.
     */
    private fun stopWithDelayedDelete() {
        handler?.let {
            val msg = it.obtainMessage()
            msg.arg1 = -1
            msg.obj = outputStream
            msg.sendToTarget()
        }
        recording = false
        val file = cacheFile
        Handler(Looper.getMainLooper()).postDelayed({
            file?.delete()
            if (!recording) {
                clearState()
            }
        }, 1000)
    }

    /**
     * Unlike the last-frame path, this deletes the cache file at once.
     */
    fun stop() {
        handler?.let {
            val msg = it.obtainMessage()
            msg.arg1 = -1
            msg.obj = outputStream
            msg.sendToTarget()
        }
        recording = false
        cacheFile?.delete()
        clearState()
    }

    fun start() {
        if (recording) {
            return
        }

        isJ2V8 = host.jsEngine is J2V8Engine
        if (!isJ2V8) {
            cacheFile = FinFileResourceUtil.getTempFinFile(host.activity, host.appConfig, "${System.currentTimeMillis()}_audioframe.tmp")
                    .also {
                        if (it.exists()) {
                            it.delete()
                        }
                        // Append mode keeps each frame extending the file that the segment offsets
                        // refer to.
                        outputStream = FileOutputStream(it, true)
                    }
            cacheLimit = StatFs(Environment.getDataDirectory().absolutePath).availableBytes
        }

        frameQueue.clear()
        recording = true
        startWriterThread()
    }

    /**
     * Copies by absolute index from 0 to limit, ignoring the position, so the whole segment is
     * returned.
     */
    private fun bufferToBytes(buffer: ByteBuffer): ByteArray {
        val data = ByteArray(buffer.limit())
        for (i in 0 until data.size) {
            data[i] = buffer[i]
        }
        return data
    }

    private fun injectFrameToEngine(frameData: ByteArray, isLastFrame: Boolean) {
        val engine = host.jsEngine as J2V8Engine
        engine.createAudioDataBuffer(frameData.size)
        engine.injectAudioDataBuffer("recorderManager", frameData, isLastFrame)
    }

    /**
     * frameInfo is forwarded as the segment size. The first non-null frame on an empty queue is
     * only stored. Every later call, even one with null data, sends the oldest queued frame
     * together with this call's isLastFrame flag; a last-frame call sends every queued frame,
     * flagging only the final one as last.
     */
    fun enqueueFrame(frameData: ByteArray?, frameInfo: Long, isLastFrame: Boolean) {
        handler?.let {
            if (frameQueue.isEmpty() && frameData != null && !isLastFrame) {
                frameQueue.add(frameData)
            } else {
                if (frameData != null) {
                    frameQueue.add(frameData)
                }
                do {
                    val msg = it.obtainMessage()
                    msg.obj = frameQueue.poll()
                    val data = Bundle()
                    data.putLong("frameSize", frameInfo)
                    data.putBoolean("isLastFrame", isLastFrame && frameQueue.isEmpty())
                    msg.data = data
                    msg.sendToTarget()
                } while (isLastFrame && frameQueue.isNotEmpty())
            }
        }
    }

    /**
     * invokeByJSSDK selects the web-view bridge over the service bridge; either way the event name
     * is onRecorderManager.
     */
    private fun sendToJSBridge(result: JSONObject) {
        if (invokeByJSSDK) {
            host.sendToWebJSBridge("onRecorderManager", result.toString(), -1)
        } else {
            host.sendToServiceJSBridge("onRecorderManager", result.toString())
        }
    }
}
