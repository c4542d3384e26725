/*
 * Holds callback adapters that move image loader results onto the host activity's UI thread.
 */
package com.syvonix.lib.applet.main.host

import android.graphics.Bitmap

import com.syvonix.lib.applet.modules.imageloader.BitmapCallback

class AppHost {

        /** Hands a loaded bitmap to [function] on the UI thread; load failures are ignored. */
        inner class UiThreadBitmapCallback(private val function: (path: String, bitmap: Bitmap) -> Unit, private val s: String) : BitmapCallback {
            override fun onLoadFailure() {

            }
            override fun onLoadSuccess(bitmap: Bitmap) {
                // The call to function is posted to the UI thread, never run on the caller's
                // thread, and passes s as the path.
                activity.runOnUiThread {
                    function(s, bitmap)
                }
            }
        }
}
