/*
 * Turns height updates from an OrientationProvider into debounced shown and hidden callbacks.
 * attachProvider registers the observer, and the provider then calls onSizeChangedWithAnimation
 * with each new height. That method stores the height and reposts dispatchRunnable 50 ms later,
 * cancelling any post still waiting. When the runnable runs, it reads the latest stored height, so
 * a burst of changes yields one callback for the last value.
 */
package com.syvonix.lib.applet.utils.orientation

import com.syvonix.lib.applet.page.PageSizeListener
import com.syvonix.lib.applet.utils.MainHandler

open class OrientationObserver : PageSizeListener {

    private var orientation = 0
    private var pendingUpdate = false
    private var provider: OrientationProvider? = null

    private val dispatchRunnable = object : Runnable {
        override fun run() {
            // A positive height calls onKeyboardShown and zero calls onKeyboardHidden. A negative
            // height dispatches nothing but still clears pendingUpdate.
            if (orientation > 0) {
                onKeyboardShown(orientation)
            } else if (orientation == 0) {
                onKeyboardHidden(orientation)
            }
            pendingUpdate = false
        }
    }

    open fun onKeyboardHidden(height: Int) {
        throw NullPointerException()
    }

    open fun onKeyboardShown(height: Int) {
        throw NullPointerException()
    }

    fun detachProvider() {
        provider?.removeObserver(this)
        provider = null
    }

    /**
     * A provider attached earlier stays registered unless detachProvider is called first.
     */
    fun attachProvider(provider: OrientationProvider) {
        this.provider = provider
        provider.addObserver(this)
    }

    override fun onSizeChanged(width: Int, height: Int) {
        super.onSizeChanged(width, height)
    }

    override fun onSizeChangedWithAnimation(height: Int, activityOrientation: Int, animator: Boolean) {
        // Example: 620 then 0 within 50 ms stores 620, then cancels that post and stores 0, giving
        // one onKeyboardHidden(0) call.
        if (orientation == height) {
            return
        }

        if (pendingUpdate) {
            MainHandler.getHandler().removeCallbacks(dispatchRunnable)
        }
        MainHandler.getHandler().postDelayed(dispatchRunnable, 50)
        pendingUpdate = true
        this.orientation = height
    }

}
