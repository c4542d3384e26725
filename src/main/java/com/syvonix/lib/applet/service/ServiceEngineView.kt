/*
 * Hosts the applet service's JavaScript engine inside a FrameLayout and forwards script execution,
 * package injection and bridge events to it. The engine is chosen once, at construction: a J2V8
 * engine when J2V8Support allows it, otherwise a WebViewEngine. The engine starts paused and stays
 * that way until cleanUpEngine resumes it. Detaching the view from its window destroys the engine.
 */
package com.syvonix.lib.applet.service

import android.os.Build
import android.webkit.ValueCallback
import android.widget.FrameLayout
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.service.j2v8.J2V8AsyncEngine
import com.syvonix.lib.applet.service.j2v8.J2V8DebuggerEngine
import com.syvonix.lib.applet.service.j2v8.J2V8Engine
import com.syvonix.lib.applet.service.j2v8.J2V8Support

class ServiceEngineView(val host: Host) : FrameLayout(host.activity),
  ServiceJSBridgeSender {

  @get:JvmName("getJSEngine")
  val jsEngine: IJSEngine
  val isJ2V8Engine: Boolean

  var isServiceReady = false

  init {
    jsEngine =
      if (J2V8Support.shouldUseJ2V8Async(host.activity, host.finContext.packageManager.jsEngineConfig())) {
      // Remote-debug applets get the debugger engine only if isDebuggerEngineAvailable passes;
      // every other J2V8 case uses J2V8AsyncEngine.
      if (host.finAppInfo.appType == "remoteDebug" && isDebuggerEngineAvailable()) {
        FLog.d(TAG, "create J2V8DebuggerEngine")
        J2V8DebuggerEngine(this)
      } else {
        FLog.d(TAG, "create J2V8AsyncEngine")
        J2V8AsyncEngine(this)
      }
    } else {
      FLog.d(TAG, "create WebViewEngine")
      WebViewEngine(this)
    }
    // True only when the chosen engine is a J2V8Engine instance.
    isJ2V8Engine = jsEngine is J2V8Engine
    // The engine starts paused, and cleanUpEngine is what resumes it and notifies the service
    // state.
    jsEngine.pause()
  }

  /**
   * The debugger engine needs API 23+ and the debugger bridge class on the classpath.
   */
  private fun isDebuggerEngineAvailable(): Boolean {
    return if (Build.VERSION.SDK_INT < 23) {
      false
    } else {
      // This only checks whether the class can be loaded; any Throwable thrown while loading
      // counts as the class being absent.
      val clazz = try {
        Class.forName("com.syvonix.lib.applet.e.g.a")
      } catch (e: Throwable) {
        null
      }
      clazz != null
    }
  }

  /**
   * Calls start only on a WebViewEngine; with a J2V8 engine it does nothing.
   */
  fun resetWebViewEngine() {
    if (jsEngine is WebViewEngine) {
      (jsEngine as WebViewEngine).start()
    }
  }

  fun pauseWebViewEngine() {
    (jsEngine as? WebViewEngine)?.pauseWebView()
  }

  fun cleanUpEngine() {
    // Resumes the engine first, then reports the resume to the host's service state.
    jsEngine.resume()
    host.serviceState.onEngineResumed()
  }

  override fun executeJavaScript(script: String?, valueCallback: ValueCallback<String>?) {
    jsEngine.executeJavaScript(script,valueCallback)
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // Child views are removed before the engine is destroyed.
    removeAllViews()
    jsEngine.destroy()
  }

  /**
   * Sends an event with its JSON params to the service's JS bridge subscribers.
   */
  fun subscribeService(event: String, params: String) {
    sendToServiceJSBridge(event, params)
  }

  fun readFile(path: String): String {
    return jsEngine.evaluateScript(path)
  }

  fun loadPackages(packages: List<Package>, callback: ValueCallback<String?>) {
    jsEngine.injectPackages(packages,callback)
  }

  companion object {
    private const val TAG = "AppService"
  }
}
