package com.syvonix.lib.applet.input

import com.syvonix.lib.applet.page.PageSizeListener

/**
 * The page's native input and textarea editors, as TextEditorManager serves them: the page's JSON
 * calls (answered to callbackId), the embedded editors' creation, focus, keyboard and page shift.
 */
internal interface InputEditor : PageSizeListener {
    fun setFocusedEditor(textEditor: BaseEditor)
    fun getElapsedTime(): Long
    fun getInputId(): Int
    fun getTextEditorsLayout(): TextEditorLayout
    fun getSelection(): Pair<Int, Int>?

    /** showKeyboard: shows (or updates) the input of params' inputId. */
    fun publishEvent(params: String?, callbackId: String?)

    /** textarea_showKeyboard: shows (or updates) the textarea of params' inputId. */
    fun sendToView(params: String?, callbackId: String?)

    /** removeNativeInput. */
    fun invokeHandler(inputId: String?, callbackId: String?)

    /** removeNativeTextArea. */
    fun reportResult(textAreaId: String?, callbackId: String?)

    /** updateNativeInput. */
    fun dispatchEvent(params: String?, callbackId: String?)

    /** updateNativeTextArea. */
    fun notifyWebView(params: String?, callbackId: String?)

    /** textarea_updateInput (arguments in the order the manager swaps them). */
    fun callbackResult(callbackId: String?, result: String?)

    /** updateInput. */
    fun evaluateScript(callbackId: String?, result: String?)

    fun createEditor(params: String?): InputInfo?
    fun getEditor(params: String?): InputInfo?
    fun setScale(adjustByTranslationY: Float?, adjustByScrollYBy: Int?)
    fun blur()
    fun hideKeyboard()
    fun onDestroy()
    fun onPause()
    fun onResume()
}
