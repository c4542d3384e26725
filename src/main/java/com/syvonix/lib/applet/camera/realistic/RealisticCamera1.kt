/*
 * Drives a Camera1 device for a page camera component through CameraController, showing the
 * preview by GL rendering instead of handing the view to the device. open starts a
 * SurfaceTextureRenderer on the component's surface and waits for its SurfaceTexture on the GL
 * thread. It then opens the device on the main thread, and every open runs configListener, which
 * picks the preview size and stores contentSize and maxZoom. The frame reader and the recorder
 * each attach a SharedSurfaceRenderer to that renderer, sized from contentSize, so both need the
 * renderer and a configured size first. stop ends recording and frames, closes the device, then
 * stops the renderer.
 */
package com.syvonix.lib.applet.camera.realistic

import android.content.Context
import android.graphics.PixelFormat
import android.hardware.Camera.Parameters
import android.media.ImageReader
import android.media.MediaCodecInfo
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import com.syvonix.lib.applet.camera.CameraSurfaceProvider
import com.syvonix.lib.applet.camera.device.CameraController
import com.syvonix.lib.applet.camera.device.CameraIds
import com.syvonix.lib.applet.camera.recorder.Recorder
import com.syvonix.lib.applet.camera.recorder.video.VideoConfig
import com.syvonix.lib.applet.camera.recorder.video.VideoEncoder
import com.syvonix.lib.applet.camera.util.chooseOptimalSize
import com.syvonix.lib.applet.camera.util.filterData
import com.syvonix.lib.applet.camera.util.getDisplayOrientation
import com.syvonix.lib.applet.gl.SharedSurfaceRenderer
import com.syvonix.lib.applet.gl.SurfaceTextureRenderer
import com.syvonix.lib.applet.media.audio.SimpleAudioConfigProvider
import com.syvonix.lib.applet.utils.IntSize
import org.json.JSONObject
import java.io.File

/**
 * The camera on the Camera1 API: the device previews into a SurfaceTexture that a GL renderer
 * draws onto the component's surface; the same frames are mirrored into the video encoder while
 * recording and into an RGBA ImageReader for the frame listener.
 */
class RealisticCamera1(context: Context, surfaceProvider: CameraSurfaceProvider) :
    RealisticCamera(context, surfaceProvider) {

    companion object {
        /**
         * The wanted video frame rate; startRecording clamps it to the encoder's supported range.
         */
        private const val FRAME_RATE = 30
    }

    private val controller = CameraController(context)
    /**
     * Brings the device opening back from the GL thread to the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val display =
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay

    /**
     * Set by open; flash and frameSize are read from it, and configListener writes maxZoom into
     * it.
     */
    private var options: Options? = null
    /**
     * Besides drawing the preview, this reference tells open's posted block whether it is still
     * current.
     */
    private var renderer: SurfaceTextureRenderer? = null

    // The preview as the renderer shows it: the camera's preview size, turned with the display.
    private var contentSize = IntSize(0, 0)

    /**
     * Kept so that setFrameSize can rebuild the reader for the same listener at the new size.
     */
    private var frameListener: FrameListener? = null
    private var frameReader: ImageReader? = null
    private var frameRenderer: SharedSurfaceRenderer? = null

    /**
     * Non-null from startRecording until stopRecording; isRecording reads only this.
     */
    private var recorder: Recorder? = null
    private var recordRenderer: SharedSurfaceRenderer? = null

    /**
     * Run by the controller on every open, restart and switch, with the device's Parameters.
     */
    private val configListener = object : CameraController.OnConfigListener {
        override fun configure(parameters: Parameters) {
            val view = surfaceProvider.getSize()
            val id = controller.getCurrentId()
            chooseOptimalSize(display, id, parameters.supportedPreviewSizes, view.width, view.height)?.let {
                parameters.setPreviewSize(it.width, it.height)
                // At 90 or 270 degrees width and height swap: a 1280×720 preview becomes 720×1280
                // content, matching a portrait view. If no size is chosen, the previous
                // contentSize stays.
                contentSize = when (getDisplayOrientation(display, id)) {
                    90, 270 -> IntSize(it.height, it.width)
                    else -> IntSize(it.width, it.height)
                }
            }
            // 0 when the device cannot zoom, which cameraInfo then reports.
            options?.maxZoom = if (parameters.isZoomSupported) parameters.maxZoom else 0
            // A local copy, so the GL thread uses this configure's size even if another configure
            // runs first.
            val content = contentSize
            renderer?.runOnGlThread {
                (this as SurfaceTextureRenderer).setContentSize(content.width, content.height)
                setViewSize(view.width, view.height)
            }
        }
    }

    private val info = object : CameraInfo {
        // Read lazily, so it reflects the latest configure; 0 before open.
        override fun maxZoom(): Int = options?.maxZoom() ?: 0
    }

    override fun cameraIds(): CameraIds.AvailableCameraIds<Int> = controller.getAvailableIds()

    override fun cameraId(): Int = controller.getCurrentId()

    override fun cameraInfo(): CameraInfo = info

    override fun open(id: Int, options: Options, callback: OpenCallback) {
        this.options = options
        val renderer = SurfaceTextureRenderer(surfaceProvider.getSurface())
        this.renderer = renderer
        renderer.start2()
        // The SurfaceTexture is made on the GL thread; the device is opened once it exists.
        renderer.runOnGlThread {
            // Without a texture the device is never opened and the callback never runs.
            val texture = renderer.surfaceTexture ?: return@runOnGlThread
            mainHandler.post {
                // Skips the open when stop or a later open has replaced the renderer meanwhile.
                if (this@RealisticCamera1.renderer !== renderer) return@post
                controller.setPreviewTexture(texture)
                controller.openCamera(id, configListener)
                // The callback runs only when the device opened.
                if (!controller.isOpen) return@post
                options.flash?.let { controller.setFlashMode(it) }
                callback.onOpened(options)
            }
        }
    }

    override fun isPaused(): Boolean = controller.isPaused()

    override fun isRunning(): Boolean = controller.isOpen

    override fun isPreviewing(): Boolean = controller.isOpen

    override fun isRecording(): Boolean = recorder != null

    override fun pause() {
        controller.pause()
    }

    override fun resume() {
        controller.resume()
    }

    /**
     * Reopening the current id runs configListener again, which re-reads the surface size.
     */
    override fun restartPreview() {
        controller.openCamera(controller.getCurrentId(), configListener)
    }

    override fun switchCamera(id: Int) {
        controller.openCamera(id, configListener)
    }

    /**
     * stopRecording(null) ends any recording without a callback. Clearing renderer also makes a
     * pending open block skip the device.
     */
    override fun stop() {
        stopRecording(null)
        stopFrames()
        controller.close()
        renderer?.stop()
        renderer = null
    }

    override fun setFlash(flash: String) {
        // Kept in options as well, so the options stay in step with the device.
        options?.flash = flash
        controller.setFlashMode(flash)
    }

    override fun setZoom(zoom: Int) {
        controller.setZoom(zoom)
    }

    override fun takePhoto(output: File, callback: PhotoCallback) {
        // A null JPEG and a failed write both give the callback null; otherwise it gets output.
        controller.takePicture { jpeg ->
            val file = jpeg?.let {
                runCatching { output.writeBytes(it) }.map { output }.getOrNull()
            }
            callback.onPhotoTaken(file)
        }
    }

    override fun setFrameSize(frameSize: String) {
        options?.frameSize = frameSize
        // With no listener yet, the size is only stored for a later setFrameListener.
        frameListener?.let {
            stopFrames()
            setFrameListener(it)
        }
    }

    /**
     * Frames come at the preview's size scaled by the frame size: small a quarter, medium a half,
     * large the whole.
     */
    override fun setFrameListener(listener: FrameListener) {
        // Before open or after stop this does nothing, and the listener is not kept.
        val renderer = renderer ?: return
        frameListener = listener
        val scale = when (options?.frameSize) {
            "small" -> 0.25f
            "large" -> 1f
            else -> 0.5f
        }
        // For example, 720×1280 content at "small" gives 180×320 frames.
        val width = (contentSize.width * scale).toInt()
        val height = (contentSize.height * scale).toInt()
        // Before configure has set contentSize, the listener is kept but no reader is made.
        if (width == 0 || height == 0) return
        val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
        frameReader = reader
        val frames = SharedSurfaceRenderer(reader.surface)
        frameRenderer = frames
        // The shared renderer draws the main renderer's frames into the reader's surface. Image
        // callbacks run on the handler it returns.
        val handler = frames.startRenderThread(renderer, IntSize(width, height))
        reader.setOnImageAvailableListener({
            // Older queued images are dropped; use closes each one.
            it.acquireLatestImage()?.use { image ->
                val rgba = ByteArray(width * height * 4)
                image.filterData(rgba, null)
                listener.onFrame(this, width, height, rgba)
            }
        }, handler)
    }

    private fun stopFrames() {
        // The renderer that draws into the reader's surface is released before that reader closes.
        frameRenderer?.release()
        frameRenderer = null
        frameReader?.close()
        frameReader = null
    }

    /**
     * Records the preview with the microphone into output (MP4); params may carry
     * data.audioBitrate.
     */
    override fun startRecording(output: File, params: JSONObject?) {
        // Ignored before open, after stop, or while already recording.
        val renderer = renderer ?: return
        if (recorder != null) return
        // The size is fixed for the whole recording; later configures do not change it.
        val size = contentSize
        val recorder = Recorder()
        this.recorder = recorder
        recorder.prepare(SimpleAudioConfigProvider(params), object : VideoEncoder.ConfigProvider {
            override fun provideConfig(capabilities: MediaCodecInfo.VideoCapabilities): VideoConfig {
                // Clearing the low bit makes each side even, so 721 becomes 720. The bit rate asks
                // for width × height × 4, so 720×1280 gives 3,686,400 before clamping.
                return VideoConfig(
                    size.width and 1.inv(),
                    size.height and 1.inv(),
                    capabilities.bitrateRange.clamp(size.width * size.height * 4),
                    capabilities.supportedFrameRates.clamp(FRAME_RATE)
                )
            }
        }) {
            // Skips starting when stopRecording or a newer recording has replaced this recorder
            // meanwhile.
            if (this.recorder !== it) return@prepare
            it.start(output) { surface ->
                recordRenderer = SharedSurfaceRenderer(surface).also { shared ->
                    shared.startRenderThread(renderer, size)
                }
            }
        }
    }

    override fun stopRecording(callback: RecordCallback?) {
        val recorder = recorder ?: return
        // Cleared at once, so isRecording turns false and a new recording may start while this one
        // finishes.
        this.recorder = null
        recorder.stop { file ->
            recordRenderer?.release()
            recordRenderer = null
            callback?.onRecorded(file)
        }
    }
}
