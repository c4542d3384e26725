package com.syvonix.lib.applet.service.j2v8

import android.os.Handler
import android.os.HandlerThread
import com.syvonix.lib.applet.service.ServiceEngineView

/**
 * The J2V8 engine on a thread of its own, so the service scripts never block the UI thread.
 */
internal open class J2V8AsyncEngine(appService: ServiceEngineView) : J2V8Engine(appService) {

    private val thread = HandlerThread("J2V8AsyncEngine").apply { start() }

    override val engineHandler: Handler = Handler(thread.looper)

    override fun onDestroyed() {
        thread.quitSafely()
    }

    override fun getBridgeTag(): String = "J2V8AsyncEngine"
}
