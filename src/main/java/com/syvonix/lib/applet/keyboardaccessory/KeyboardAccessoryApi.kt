/*
 * Contract for keyboard accessories, as KeyboardAccessoryManager serves it: insert, update and
 * remove from the page's JSON params (answered to callbackId), lookup by inputId, temporary
 * show/hide, the tallest visible strip, and a destroy hook.
 */
package com.syvonix.lib.applet.keyboardaccessory

internal interface KeyboardAccessoryApi {
    fun updateKeyboardAccessory(paramsJson: String?, callbackId: String?)
    fun insertKeyboardAccessory(duration: Int, paramsJson: String?, callbackId: String?)
    fun removeKeyboardAccessory(paramsJson: String?, callbackId: String?)
    fun getKeyboardAccessory(inputId: Long): KeyboardAccessoryView?
    fun showKeyboardAccessory(inputId: Long, duration: Int): Boolean
    fun hideKeyboardAccessory(inputId: Long)
    fun getMaxVisibleHeight(): Int
    fun onDestroy()
}
