/*
 * Contract for a home view that also sends over the service JS bridge: show, hide, readiness
 * checks and bitmap snapshots.
 */
package com.syvonix.lib.applet.main.home

import android.graphics.Bitmap
import android.view.ViewGroup
import com.syvonix.lib.applet.service.ServiceJSBridgeSender

interface HomeView : ServiceJSBridgeSender {

    fun snapshot(useCacheOfWebView: Boolean, callback: (Bitmap?) -> Unit)

    fun isReady(): Boolean

    fun getContainer(): ViewGroup

    fun show()

    fun hide()

}
