/*
 * Measures how much of the window's bottom is covered by comparing two invisible popups. Both are
 * one pixel wide, full height, and anchored at the bottom-left of the activity's decor view. The
 * measure popup resizes with the input method, while the ruler popup does not take part in it.
 * show() opens the measure popup and listens to its layout. Each layout change reopens the ruler,
 * and once the ruler lays out, rulerRect.bottom minus measureRect.bottom goes to
 * updateOrientation. dismiss() closes both popups and stops listening.
 */
package com.syvonix.lib.applet.utils.orientation

import android.app.Activity
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.View.OnLayoutChangeListener
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import com.syvonix.lib.applet.modules.ext.justAs

internal class RulerPopup(activity: Activity) : OrientationSource(activity) {

    private var callback: PopupDelegate? = null

    private val measurePopup: PopupWindow
    private val rulerPopup: PopupWindow
    private val layoutListener: PopupLayoutListener

    init {
        // Uses the delegate's popup when callback is non-null, otherwise a plain PopupWindow. The
        // measure popup below is chosen the same way.
        rulerPopup = callback.let {
            if (it == null) {
                PopupWindow(activity)
            } else {
                it.createRulerPopup(activity)
            }
        }.apply {
            contentView = View(activity)
            setBackgroundDrawable(null)
            // Being one pixel wide and as tall as the window, with no background, the popup spans
            // the height without drawing anything. It also takes no touches and no focus.
            width = 1
            height = ViewGroup.LayoutParams.MATCH_PARENT
            inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
            isTouchable = false
            isOutsideTouchable = false
            isFocusable = false
        }

        measurePopup = callback.let {
            if (it == null) {
                PopupWindow(activity)
            } else {
                it.createMeasurePopup(activity)
            }
        }.apply {
            contentView = View(activity)
            setBackgroundDrawable(null)
            width = 1
            height = ViewGroup.LayoutParams.MATCH_PARENT
            // Unlike the ruler, this popup asks for the input method and resizes with it, so its
            // visible bottom is the one that moves.
            softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
            isTouchable = false
            isOutsideTouchable = false
            isFocusable = false
        }

        layoutListener = PopupLayoutListener(this, activity)
    }

    private fun findDecorView(): View {
        // Reads the activity back from the ruler content view's context to find the window to
        // anchor both popups to.
        val activity = rulerPopup.contentView.context.justAs<Activity>()
        return activity.window.decorView
    }

    fun show() {
        // Only the measure popup is shown here. The ruler is shown by layoutListener each time the
        // measure popup lays out.
        measurePopup.showAtLocation(findDecorView(), Gravity.START or Gravity.BOTTOM, 0, 0)
        measurePopup.contentView.addOnLayoutChangeListener(layoutListener)
    }

    fun dismiss() {
        dismissPopups()
    }

    fun dismissPopups() {
        if (rulerPopup.isShowing) {
            rulerPopup.dismiss()
        }
        measurePopup.dismiss()
        // Removing the listener stops later layout passes from reopening the ruler after
        // dismissal.
        measurePopup.contentView.removeOnLayoutChangeListener(layoutListener)
    }

    private class PopupLayoutListener(
        private val popup: RulerPopup,
        private val activity: Activity
    ) : OnLayoutChangeListener {

        /**
         * Reused for every measurement to hold the global visible bounds of each popup's content
         * view.
         */
        private val rulerRect = Rect()
        private val measureRect = Rect()

        override fun onLayoutChange(
            v: View?,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            v?.run {
                // The ruler is dismissed and shown again on each measure layout, so its own fresh
                // layout triggers the measurement below.
                if (popup.rulerPopup.isShowing) {
                    popup.rulerPopup.dismiss()
                }

                // Once the activity is finishing or destroyed, the ruler stays dismissed and
                // nothing is reported.
                if (activity.isFinishing || activity.isDestroyed) {
                    return
                }

                popup.rulerPopup.showAtLocation(popup.findDecorView(), Gravity.START or Gravity.BOTTOM, 0, 0)
                popup.rulerPopup.contentView.addOnLayoutChangeListener(
                    object : OnLayoutChangeListener {
                        override fun onLayoutChange(
                            v: View?,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int
                        ) {
                            if (v != null) {
                                // Removes itself on its first call, so each showing of the ruler
                                // yields exactly one measurement.
                                popup.rulerPopup.contentView.removeOnLayoutChangeListener(this)
                                popup.rulerPopup.contentView.getGlobalVisibleRect(rulerRect)
                                popup.measurePopup.contentView.getGlobalVisibleRect(measureRect)
                                // Example: a ruler bottom of 2340 and a measure bottom of 1540
                                // give 800, with animator true. Equal bottoms give 0, with
                                // animator false.
                                val ret = rulerRect.bottom - measureRect.bottom
                                popup.updateOrientation(
                                    ret,
                                    activity.resources.configuration.orientation,
                                    ret > 0
                                )
                                // Receives the measure and ruler bottoms after observers have been
                                // updated.
                                popup.callback?.onLayoutChanged(v, measureRect.bottom, rulerRect.bottom)
                            }
                        }
                    }
                )
            }

        }
    }

    /**
     * Hooks for supplying the two popups and observing each measurement, consulted only through
     * callback when it is non-null.
     */
    private class PopupDelegate {

        fun createMeasurePopup(activity: Activity): PopupWindow {
            throw NullPointerException()
        }

        fun onLayoutChanged(v: View, measureBottom: Int, rulerBottom: Int) {
            throw NullPointerException()
        }

        fun createRulerPopup(activity: Activity): PopupWindow {
            throw NullPointerException()
        }

    }

}
