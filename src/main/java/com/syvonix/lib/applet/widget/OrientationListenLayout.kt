/*
 * Reports screen orientation changes to one optional listener. Each constructor records the
 * orientation from the current resources, and onConfigurationChanged compares every new
 * configuration against that stored value, updating it and notifying only when it differs.
 */
package com.syvonix.lib.applet.widget

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.widget.FrameLayout

/** 屏幕方向变化时回调监听
 * @see Configuration
 */
open class OrientationListenLayout : FrameLayout {

    private var onOrientationChangedListener: OnOrientationChangedListener? = null

    /**
     * Holds ORIENTATION_UNDEFINED only until a constructor overwrites it with the resources'
     * value.
     */
    private var orientation = Configuration.ORIENTATION_UNDEFINED

    constructor(context: Context) : super(context) {
        orientation = getContext().resources.configuration.orientation
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        orientation = getContext().resources.configuration.orientation
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        orientation = getContext().resources.configuration.orientation
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Configuration changes that keep the same orientation, such as a locale change, produce
        // no callback, so the listener fires once per orientation change.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation
            onOrientationChangedListener?.onOrientationChanged(orientation)
        }
    }

    /**
     * Replaces any earlier listener; null stops the callbacks.
     */
    fun setOnOrientationChangedListener(onOrientationChangedListener: OnOrientationChangedListener?) {
        this.onOrientationChangedListener = onOrientationChangedListener
    }

    interface OnOrientationChangedListener {
        fun onOrientationChanged(orientation: Int)
    }
}
