/*
 * Reports usable width and height in pixels, preferring measured layout sizes over display
 * metrics. The Activity versions read the content view. The Host versions return the configured
 * float-window size in float mode, and otherwise the root layout size minus padding. Both fall
 * back to display metrics when the measured size is not positive, as it is before layout.
 */
package com.syvonix.lib.applet.modules.ext

import android.app.Activity
import android.view.View
import com.syvonix.lib.applet.main.host.Host

/**
 * 获得屏幕高度(像素)， 优先获取 id=content 的组件
 */
fun Activity.appScreenHeight(): Int {
    val host = findViewById<View>(android.R.id.content)
    val mBottom = host?.measuredHeight ?: 0
    // A zero measurement means the content view is missing or not yet laid out, so the full
    // display height is used instead.
    return if (mBottom == 0) {
        resources.displayMetrics.heightPixels
    } else {
        mBottom
    }
}

/**
 * 获得屏幕宽度(像素), 优先获取 id=content 的组件
 */
fun Activity.appScreenWidth(): Int {
    val host = findViewById<View>(android.R.id.content)
    val mRight = host?.measuredWidth ?: 0
    return if (mRight == 0) {
        resources.displayMetrics.widthPixels
    } else {
        mRight
    }
}

/**
 * 分模式获得屏幕高度(像素)
 */
fun Host.floatAppScreenHeight(): Int {
    val floatConfig = finAppConfig.uiConfig?.getFloatWindowConfig()
    if (floatConfig?.floatMode == true) {
        // In float mode the configured size is returned without looking at the layout.
        return floatConfig.height
    }
    // Padding is subtracted; for example, a measured height of 2000 with 60 top and 40 bottom
    // padding gives 1900.
    val mBottom = getRootLayout().measuredHeight - getRootLayout().paddingTop - getRootLayout().paddingBottom
    return if (mBottom <= 0) {
        activity.resources.displayMetrics.heightPixels
    } else {
        mBottom
    }
}

/**
 * 分模式获得屏幕宽度(像素)
 */
fun Host.floatAppScreenWidth(): Int {
    val floatConfig = finAppConfig.uiConfig?.getFloatWindowConfig()
    if (floatConfig?.floatMode == true) {
        return floatConfig.width
    }
    val mRight = getRootLayout().measuredWidth - getRootLayout().paddingLeft - getRootLayout().paddingRight
    return if (mRight <= 0) {
        activity.resources.displayMetrics.widthPixels
    } else {
        mRight
    }
}
