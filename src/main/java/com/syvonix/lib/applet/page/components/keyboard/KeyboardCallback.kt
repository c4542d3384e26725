/*
 * What a view laid over the soft keyboard is told: the keyboard's height as its bottom margin,
 * and when to hide.
 */
package com.syvonix.lib.applet.page.components.keyboard

interface KeyboardCallback {
    fun updateBottomMargin(bottomMargin: Int)
    fun hide()
}
