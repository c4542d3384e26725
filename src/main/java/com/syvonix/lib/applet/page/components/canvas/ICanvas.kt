/*
 * Describes a canvas as both native code and JavaScript see it: its size in dp, bitmap, id and
 * rendering context. Both pixel ratios default to the density of its Context.
 */
package com.syvonix.lib.applet.page.components.canvas

import android.content.Context
import android.graphics.Bitmap
import android.webkit.JavascriptInterface
import android.support.annotation.Keep
import com.syvonix.lib.applet.modules.ext.getDensity
import org.json.JSONObject

@Keep
interface ICanvas {
    val widthDp: Float
    val heightDp: Float
    /**
     * A function, not a property, so that a View's own getContext() serves as it.
     */
    fun getContext(): Context
    val canvasId: String
    val bitmap: Bitmap?
    val canvasContext: ICanvasContext?
    val pixelRatioX: Float get() = getContext().getDensity()
    val pixelRatioY: Float get() = getContext().getDensity()

    fun renderer()


    @Keep
    @JavascriptInterface
    fun getContext(type: String, options: JSONObject?): ICanvasContext?
}
