package com.syvonix.lib.applet.input

import com.syvonix.lib.applet.page.PageSizeListener

interface InputEditor : PageSizeListener {
    val inputId: Int
    val textEditorsLayout: TextEditorLayout
    val selection: Pair<Int, Int>
    val elapsedTime: Long

    /**
     * Implementations define the clearing behaviour.
     */
    fun clear2()
    fun applyKeyboardHeight(editor: BaseEditor)
    fun setScale(contextScale: Float?, contextSeq: Int?)
    fun createEditor(data: String): InputInfo
    fun getEditor(data: String): InputInfo
    fun onDestroy()
    fun onPause()
    fun onResume()
    fun callbackResult(data: String, id: String)
    fun evaluateScript(data: String, reason: String)
    fun notifyWebView(message: String, pageId: String)
    fun sendToView(message: String, tag: String)
    fun publishEvent(message: String, pageId: String)
    fun dispatchEvent(message: String, pageId: String)
    fun reportResult(eventId: String, message: String)
    fun invokeHandler(data: String, message: String)
    fun blur()
}
