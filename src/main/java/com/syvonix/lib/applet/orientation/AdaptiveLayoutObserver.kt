/*
 * Pads the activity's root view so that content keeps a bounded aspect ratio, or removes the
 * padding when adaptive mode is on. register() adds a background colour behind the padded area.
 * onCreate, orientation changes and size changes do not pad at once: each waits for the next
 * layout pass, then calls applyPadding. applyPadding measures the screen, picks the orientation
 * mode and chooses left/right or top/bottom padding. In float mode, register, orientation changes
 * and size changes do nothing beyond the base registration.
 */
package com.syvonix.lib.applet.orientation

import android.content.res.Configuration
import android.support.v4.content.ContextCompat
import android.view.ViewGroup
import android.view.ViewTreeObserver

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.PageStack
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.ext.appScreenHeight
import com.syvonix.lib.applet.modules.ext.appScreenWidth

open class AdaptiveLayoutObserver(activity: BaseActivity) : ActivityObserver(activity) {
    /**
     * Ratio limits of 1.5 and about 1.778; screens at least 1.5 wide skip padding, and padding
     * sizes the content to 16:9.
     */
    private val referenceRatioMin = 3 / 2f
    private val referenceRatioMax = 16 / 9f

    /**
     * When true, applyPadding always clears padding, whatever the screen ratio or mode.
     */
    private var adaptiveEnabled = false
    protected fun setOrientationMode(mode: String) {
        orientationMode = mode
    }

    /**
     * Read only when the activity is a FinAppHomeActivity; other activities use
     * PageStack.orientationMode.
     */
    private var orientationMode = "auto"

    override fun register() {
        super.register()
        if (isFloatMode2()) {
            return
        }

        // The colour shows in the padding strips applyPadding adds around the content.
        getActivity().findViewById<ViewGroup>(android.R.id.content)
                .setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.fin_color_adaptive_resizeable_bg_auto))
    }

    /**
     * 自适应开启
     */
    fun enableAdaptive() {
        adaptiveEnabled = true
        applyPadding()
    }

    fun disableAdaptive() {
        adaptiveEnabled = false
        applyPadding()
    }

    protected fun applyPadding() {
        // Pads the host root layout for FinAppHomeActivity, else the content view. It skips the
        // call when padding already matches, comparing both sides with left and top, so it assumes
        // symmetric values.
        fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
            getActivity().let { act ->
                if (act is FinAppHomeActivity) {
                    act.getHost().getRootLayout().let { rootView ->
                        if (rootView.paddingLeft != left || rootView.paddingRight != left ||
                                rootView.paddingTop != top || rootView.paddingBottom != top) {
                            rootView.setPadding(left, top, right, bottom)
                        }
                    }

                } else {
                    getActivity().findViewById<ViewGroup>(android.R.id.content)
                            .run {
                                if (paddingLeft != left || paddingRight != left ||
                                        paddingTop != top || paddingBottom != top) {
                                    this.setPadding(left, top, right, bottom)
                                }
                            }
                }
            }
        }

        if (adaptiveEnabled) {
            setPadding(0, 0, 0, 0)
            return
        }

        val screenWidth = getActivity().appScreenWidth()
        val screenHeight = getActivity().appScreenHeight()
        // Long side over short side when orientation matches the screen shape, e.g. landscape
        // 1600x1200 gives about 1.33.
        val screenRatio =
                if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
                    screenWidth.toFloat() / screenHeight
                else
                    screenHeight.toFloat() / screenWidth
        // Half the width beyond a 16:9 box, e.g. width 1200, height 1600: 1600/1.778 = 900,
        // (1200-900)/2 = 150 per side.
        val horizontalPadding = (
                screenWidth - screenHeight / referenceRatioMax)
                .div(2)
                .toInt()

        // Same for height, e.g. landscape 1600x1200: 1600/1.778 = 900, (1200-900)/2 = 150 top and
        // bottom.
        val verticalPadding = (
                screenHeight - screenWidth / referenceRatioMax)
                .div(2)
                .toInt()

        val orientationMode = if (getActivity() is FinAppHomeActivity) this.orientationMode
        else PageStack.orientationMode

        // Landscape mode letterboxes top and bottom unless a landscape screen is at least 1.5
        // wide. Auto pads only screens under 1.5, on the short axis. Any other mode pads left and
        // right unless portrait and at least 1.5.
        when (orientationMode) {
            "landscape" -> {
                if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                    if (screenRatio >= referenceRatioMin) {
                        setPadding(0, 0, 0, 0)
                    } else {
                        setPadding(0, verticalPadding, 0, verticalPadding)
                    }
                } else {
                    setPadding(0, verticalPadding, 0, verticalPadding)
                }
            }
            "auto" -> {
                if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                    if (screenRatio >= referenceRatioMin) {
                        setPadding(0, 0, 0, 0)
                    } else {
                        setPadding(0, verticalPadding, 0, verticalPadding)
                    }
                } else {
                    if (screenRatio >= referenceRatioMin) {
                        setPadding(0, 0, 0, 0)
                    } else {
                        setPadding(horizontalPadding, 0, horizontalPadding, 0)
                    }
                }
            }
            else -> {
                if (getOrientation() == Configuration.ORIENTATION_PORTRAIT && screenRatio >= referenceRatioMin) {
                    setPadding(0, 0, 0, 0)
                } else {
                    setPadding(horizontalPadding, 0, horizontalPadding, 0)
                }
            }
        }
    }

    override fun onCreate() {
        // Runs the same deferred pass as a rotation, so the first padding uses laid-out screen
        // sizes.
        onOrientationChanged(getOrientation())
    }

    override fun onOrientationChanged(orientation: Int) {
        if (isFloatMode2()) {
            return
        }

        // The listener removes itself on first call, so each event gives exactly one applyPadding
        // after layout.
        val content = getActivity().findViewById<ViewGroup>(android.R.id.content)
        //等待下一次布局完成后再计算内边距
        content.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                content.viewTreeObserver.removeOnGlobalLayoutListener(this)
                applyPadding()
            }
        })
    }

    override fun onSizeChanged(width: Int, height: Int) {
        if (isFloatMode2()) {
            return
        }

        // Size changes, such as window resizing, redo padding the same way as rotations.
        val content = getActivity().findViewById<ViewGroup>(android.R.id.content)
        //等待下一次布局完成后再计算内边距
        content.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                content.viewTreeObserver.removeOnGlobalLayoutListener(this)
                applyPadding()
            }
        })
    }
}
