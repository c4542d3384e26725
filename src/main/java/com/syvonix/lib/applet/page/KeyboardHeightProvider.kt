package com.syvonix.lib.applet.page

import android.app.Activity
import android.graphics.Rect
import android.view.ViewTreeObserver

/**
 * Watches the visible frame of the activity's window: when the soft keyboard covers part of it,
 * the observers (the page's editors) get the width and the height left above the keyboard.
 */
class KeyboardHeightProvider(private val activity: Activity) : ViewTreeObserver.OnGlobalLayoutListener {

    private val observers = mutableListOf<PageSizeListener>()
    private var lastHeight = -1
    private var attached = false

    fun addObserver(observer: PageSizeListener) {
        if (!observers.contains(observer)) observers.add(observer)
        if (!attached) {
            attached = true
            activity.window.decorView.viewTreeObserver.addOnGlobalLayoutListener(this)
        }
    }

    fun removeObserver(observer: PageSizeListener) {
        observers.remove(observer)
        if (observers.isEmpty()) release()
    }

    fun release() {
        if (attached) {
            attached = false
            activity.window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    }

    override fun onGlobalLayout() {
        val rect = Rect()
        activity.window.decorView.getWindowVisibleDisplayFrame(rect)
        val height = rect.bottom
        if (height == lastHeight) return
        val animate = lastHeight != -1
        lastHeight = height
        observers.toList().forEach { it.onSizeChangedWithAnimation(rect.width(), height, animate) }
    }
}
