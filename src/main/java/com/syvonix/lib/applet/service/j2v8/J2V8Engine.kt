package com.syvonix.lib.applet.service.j2v8

import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import com.eclipsesource.v8.JavaCallback
import com.eclipsesource.v8.JavaVoidCallback
import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Array
import com.eclipsesource.v8.V8Function
import com.eclipsesource.v8.V8Object
import com.syvonix.lib.applet.jsbridge.JsBridgeInterface
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.service.AbsJSEngine
import com.syvonix.lib.applet.service.ServiceEngineView
import com.syvonix.lib.applet.service.ServiceJSEngine
import com.syvonix.lib.applet.service.WebViewEngine
import com.syvonix.lib.applet.service.injectIntoV8
import com.syvonix.lib.applet.service.j2v8.scheduler.ScheduledTask
import com.syvonix.lib.applet.service.j2v8.scheduler.TimerScheduler
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/**
 * The service layer run in a V8 runtime. Every V8 call happens on the engine's looper (its
 * handler); the bridge object, timers and window globals are bound into the runtime on start.
 */
internal abstract class J2V8Engine(appService: ServiceEngineView) : AbsJSEngine(appService), ServiceJSEngine {

    @get:JvmName("engineHost")
    protected val host = appService.host

    val jsBridge: JsBridgeInterface = JsBridgeInterface(host, this)

    protected var v8: V8? = null

    private val scheduler = TimerScheduler()

    private val timerIds = AtomicInteger(0)

    private val timerFunctions = HashMap<Int, V8Function>()

    private var paused = false

    private val pendingScripts = ArrayList<Pair<String, ValueCallback<String>?>>()

    /**
     * The handler whose thread owns the runtime.
     */
    protected abstract val engineHandler: Handler

    override fun start() {
        engineHandler.post {
            val runtime = V8.createV8Runtime()
            v8 = runtime
            bindBridge(runtime)
            bindTimers(runtime)
            injectIntoV8(host, runtime)
            onRuntimeCreated(runtime)
            runFrameworkScripts()
            injectPackageJss()
        }
    }

    /**
     * The framework's service scripts, in the order its service page (service.html, which the
     * WebView engine loads) names them, so that App() and the bridge objects are there before the
     * packages.
     */
    private fun runFrameworkScripts() {
        val dir = getPackageManager().getRootDir()
        val page = File(dir, "service.html").takeIf { it.isFile }?.readText() ?: return
        Regex("<script[^>]*\\ssrc=\"([^\"]+)\"").findAll(page)
            .map { File(dir, it.groupValues[1]) }.filter { it.isFile }
            .forEach { run(it.readText(), null) }
    }

    protected open fun onRuntimeCreated(runtime: V8) {
    }

    private fun bindBridge(runtime: V8) {
        val bridge = V8Object(runtime)
        bridge.registerJavaMethod(JavaCallback { _, args ->
            jsBridge.invokeHandler(args.getString(0), args.getString(1), args.getInteger(2))
        }, "invokeHandler")
        bridge.registerJavaMethod(JavaVoidCallback { _, args ->
            jsBridge.publishHandler(args.getString(0), args.getString(1), args.getString(2))
        }, "publishHandler")
        runtime.add(WebViewEngine.JS_INTERFACE_NAME, bridge)
        bridge.close()
    }

    private fun bindTimers(runtime: V8) {
        val setTimer = { repeat: Boolean ->
            JavaCallback { _, args ->
                val function = args.getObject(0) as V8Function
                val delay = if (args.length() > 1) args.getInteger(1).toLong() else 0L
                val id = timerIds.incrementAndGet()
                timerFunctions[id] = function
                val task = ScheduledTask(id, 0, delay, delay.coerceAtLeast(1)) {
                    engineHandler.post {
                        if (!function.isReleased) {
                            function.call(null, null)
                            if (!repeat) timerFunctions.remove(id)?.close()
                        }
                    }
                }
                if (repeat) scheduler.scheduleRepeating(task) else scheduler.scheduleOnce(task)
                id
            }
        }
        runtime.registerJavaMethod(setTimer(false), "setTimeout")
        runtime.registerJavaMethod(setTimer(true), "setInterval")
        val clear = JavaVoidCallback { _, args ->
            val id = args.getInteger(0)
            scheduler.cancelTask(id)
            timerFunctions.remove(id)?.close()
        }
        runtime.registerJavaMethod(clear, "clearTimeout")
        runtime.registerJavaMethod(clear, "clearInterval")
    }

    override fun evaluateScript(scriptStr: String): String {
        return v8?.executeScript(scriptStr)?.toString() ?: ""
    }

    override fun executeJavaScript(script: String?, valueCallback: ValueCallback<String>?) {
        if (script == null) return
        engineHandler.post {
            if (paused) {
                pendingScripts.add(Pair(script, valueCallback))
                return@post
            }
            run(script, valueCallback)
        }
    }

    private fun run(script: String, valueCallback: ValueCallback<String>?) {
        val runtime = v8 ?: return
        try {
            val result = runtime.executeScript(script.removePrefix("javascript:"))
            valueCallback?.onReceiveValue(result?.toString())
            (result as? V8Object)?.close()
        } catch (e: Exception) {
            FLog.e(getBridgeTag(), "executeScript failed", e)
            valueCallback?.onReceiveValue(null)
        }
    }

    override fun injectPackages(packages: List<Package>, onComplete: ValueCallback<String?>) {
        val dir = getPackageManager().getRootDir()
        val scripts = collectPackageJss(packages)
        engineHandler.post {
            scripts.map { File(dir, it) }.filter { it.exists() }.forEach {
                run(it.readText(), null)
            }
            onComplete.onReceiveValue(scripts.joinToString(","))
        }
    }

    override fun loadPackages(packs: List<Package>) {
        injectPackages(packs, ValueCallback { FLog.d(getBridgeTag(), "packages injected: $it") })
    }

    override fun handleAsync(event: String?, params: String?, callbackId: String) {
        invokeCallback(event, params, callbackId)
    }

    override fun publishEvent(event: String?, params: String?) {
        sendToServiceJSBridge(event, params)
    }

    override fun pause() {
        engineHandler.post { paused = true }
    }

    override fun resume() {
        engineHandler.post {
            paused = false
            val scripts = ArrayList(pendingScripts)
            pendingScripts.clear()
            scripts.forEach { run(it.first, it.second) }
        }
    }

    override fun destroy() {
        scheduler.cancelAll()
        engineHandler.post {
            v8?.release(false)
            v8 = null
            onDestroyed()
        }
    }

    protected open fun onDestroyed() {
    }

    private var audioDataBuffer: com.eclipsesource.v8.V8ArrayBuffer? = null

    /** An ArrayBuffer of [size] bytes in the runtime for the next recorded audio segment. */
    fun createAudioDataBuffer(size: Int) {
        engineHandler.post {
            val runtime = v8 ?: return@post
            audioDataBuffer?.close()
            audioDataBuffer = com.eclipsesource.v8.V8ArrayBuffer(runtime, size)
        }
    }

    /**
     * Fills the buffer with [data] and hands it to the service as the "onFrameRecorded" event of
     * [api] (on<Api>, e.g. onRecorderManager), the segment's bytes as its frameBuffer.
     */
    fun injectAudioDataBuffer(api: String, data: ByteArray, isLastFrame: Boolean) {
        engineHandler.post {
            val runtime = v8 ?: return@post
            val buffer = audioDataBuffer ?: return@post
            buffer.clear()
            buffer.put(data, 0, minOf(data.size, buffer.limit()))
            runtime.add("__finAudioDataBuffer", buffer)
            val event = "on" + api.replaceFirstChar { it.uppercaseChar() }
            run("ServiceJSBridge.subscribeHandler('$event',{method:'onFrameRecorded',data:{frameBuffer:__finAudioDataBuffer,isLastFrame:$isLastFrame}})", null)
        }
    }

    companion object {
        @JvmStatic
        protected val mainHandler = Handler(Looper.getMainLooper())
    }
}
