/*
 * Passes the captured bitmap, which may be null, unchanged to the action's picture callback.
 */
package com.syvonix.lib.applet.main.host

import android.graphics.Bitmap

internal class CapturedPictureCallback(private val action: CapturePictureAction) : (Bitmap?) -> Unit {

    override fun invoke(bitmap: Bitmap?) {
        action.callback.onCaptured(bitmap)
    }
}
