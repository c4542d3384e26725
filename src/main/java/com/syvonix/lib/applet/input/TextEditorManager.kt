/*
 * Keeps a page's native input and textarea editors in two maps keyed by inputId, and creates,
 * updates and removes them from JSON string requests. Each request answers through the page's
 * callbacks, either with the inputId or with a failure string. Show requests create an editor on
 * first use and then apply the params, while createEditor and getEditor run initWith only on a new
 * editor. The editor set through setFocusedEditor drives keyboard hiding, selection queries and
 * the reaction to size and keyboard-height changes. When the keyboard closes with no active
 * editor, the offsets setScale applied to both the editor layout and the web view are undone.
 */
package com.syvonix.lib.applet.input

import android.app.Activity
import android.util.LongSparseArray
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.model.ShowInputParams
import com.syvonix.lib.applet.model.ShowTextAreaParams
import com.syvonix.lib.applet.model.UpdateInputParams
import com.syvonix.lib.applet.model.UpdateTextAreaParams
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.utils.KeyboardUtils
import org.json.JSONException
import org.json.JSONObject

internal class TextEditorManager(
    private val activity: Activity,
    private val pageCore: PageCore,
    private val editorsLayout: TextEditorLayout,
) : InputEditor {

    /**
     * Absolute vertical translation last applied by setScale to both the editor layout and the web
     * view; zero means none is applied.
     */
    private var translationY = 0f
    /**
     * Sum of all scroll deltas applied by setScale, so they can be undone in one step; e.g. deltas
     * 120 then -20 leave 100.
     */
    private var scrollY = 0
    /**
     * Input editors keyed by inputId; textareas use a separate map, so the same id can exist in
     * both.
     */
    private val inputs by lazy { LongSparseArray<InputTextEditor>() }
    private val textAreas by lazy { LongSparseArray<TextAreaEditor>() }
    /**
     * Editor that last reported focus; cleared when that editor is removed or on destroy.
     */
    private var focusedEditor: BaseEditor? = null

    /**
     * Returns null for null or empty text and for text Gson can't parse, logging the exception.
     */
    private fun parseTextAreaParams(params: String?): ShowTextAreaParams? {
        if (params.isNullOrEmpty()) return null
        try {
            return gSon.fromJson(params, ShowTextAreaParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    private fun parseInputParams(params: String?): ShowInputParams? {
        if (params.isNullOrBlank()) return null
        try {
            return gSon.fromJson(params, ShowInputParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun setTranslationY(y: Float) {
        this.translationY = y
    }

    fun getTranslationY(): Float {
        return translationY
    }

    fun setScrollY(y: Int) {
        this.scrollY = y
    }

    override fun setFocusedEditor(textEditor: BaseEditor) {
        focusedEditor = textEditor
    }

    /**
     * Returns the focused editor's inputId, or -1 when there is no focused editor or editText.
     */
    override fun getElapsedTime(): Long {
        return focusedEditor?.editText?.inputId ?: -1
    }

    /**
     * Returns the accumulated scroll offset, not an editor id.
     */
    override fun getInputId(): Int {
        return scrollY
    }

    override fun getTextEditorsLayout(): TextEditorLayout {
        return editorsLayout
    }

    /**
     * Editor views stay in the layout; only observation, the maps and focus are dropped.
     */
    override fun onDestroy() {
        pageCore.keyboardHeightProvider.removeObserver(this)
        inputs.clear()
        textAreas.clear()
        focusedEditor = null
    }

    /**
     * Keyboard-height updates reach this manager only between onResume and onPause.
     */
    override fun onPause() {
        pageCore.keyboardHeightProvider.removeObserver(this)
    }

    override fun onResume() {
        pageCore.keyboardHeightProvider.addObserver(this)
    }

    /**
     * Shows an input by parsing ShowInputParams, reusing the editor for its inputId or creating
     * one with the flag false, then applying the params. A missing or unparsable inputId fails as
     * "showKeyboard".
     */
    override fun publishEvent(params: String?, callbackId: String?) {
        val showInputParams = parseInputParams(params)
        val inputId = showInputParams?.inputId
        if (showInputParams == null || inputId == null) {
            failCallback("showKeyboard", callbackId)
            return
        }

        val editor = inputs[inputId]
            ?: InputTextEditor(
                pageCore,
                editorsLayout,
                InputInfo.EditorType.INPUT,
                inputId,
                false
            ).also { inputs.put(inputId, it) }
        editor.updateWith(showInputParams)

        // The success callback carries {"inputId": id}; with no callback id nothing is sent.
        if (!callbackId.isNullOrBlank()) {
            val result = JSONObject()
            try {
                result.put("inputId", inputId)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            pageCore.invokeCallback(callbackId, result.toString())
        }
    }

    /**
     * Textarea counterpart of publishEvent, failing as "textarea_showKeyboard".
     */
    override fun sendToView(params: String?, callbackId: String?) {
        val showTextAreaParams = parseTextAreaParams(params)
        val inputId = showTextAreaParams?.inputId
        if (showTextAreaParams == null || inputId == null) {
            failCallback("textarea_showKeyboard", callbackId)
            return
        }

        val editor = textAreas[inputId] ?: TextAreaEditor(
            pageCore,
            editorsLayout,
            InputInfo.EditorType.TEXTAREA,
            inputId,
            false
        ).also { textAreas.put(inputId, it) }
        editor.updateWith(showTextAreaParams)

        if (!callbackId.isNullOrBlank()) {
            val result = JSONObject()
            try {
                result.put("inputId", inputId)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            pageCore.invokeCallback(callbackId, result.toString())
        }
    }

    /**
     * Only a focused textarea sends its confirm event; a focused input or no focus does nothing.
     */
    override fun blur() {
        (focusedEditor as? TextAreaEditor)?.sendConfirmEvent()
    }

    /**
     * The argument is JSON such as {"inputId": 5}. optLong yields 0 when the key is missing, so
     * such a request looks up id 0.
     */
    override fun invokeHandler(inputId: String?, callbackId: String?) {
        if (inputId.isNullOrBlank()) {
            failCallback("removeNativeInput", callbackId)
            return
        }

        val id = try {
            JSONObject(inputId).optLong("inputId")
        } catch (e: Exception) {
            e.printStackTrace()
            failCallback("removeNativeInput", callbackId)
            return
        }

        val editor = inputs[id]
        if (editor == null) {
            failCallback("removeNativeInput", callbackId)
            return
        }

        // The view is removed on the UI thread later, but the map entry goes at once, so later
        // lookups miss the editor even before its view is gone.
        activity.runOnUiThread {
            editorsLayout.removeView(editor.editText)
        }
        inputs.remove(id)

        // Dropping focus here stops later keyboard callbacks from acting on the removed editor.
        if (focusedEditor == editor) {
            focusedEditor = null
        }
    }

    /**
     * Textarea counterpart of invokeHandler, failing as "removeNativeTextArea".
     */
    override fun reportResult(textAreaId: String?, callbackId: String?) {
        if (textAreaId.isNullOrBlank()) {
            failCallback("removeNativeTextArea", callbackId)
            return
        }

        val id = try {
            JSONObject(textAreaId).optLong("inputId")
        } catch (e: Exception) {
            e.printStackTrace()
            failCallback("removeNativeTextArea", callbackId)
            return
        }

        val editor = textAreas[id]
        if (editor == null) {
            failCallback("removeNativeTextArea", callbackId)
            return
        }

        activity.runOnUiThread {
            editorsLayout.removeView(editor.editText)
        }
        textAreas.remove(id)

        if (focusedEditor == editor) {
            focusedEditor = null
        }
    }

    /**
     * Returns null unless the focused editor's text view currently holds focus.
     */
    override fun getSelection(): Pair<Int, Int>? {
        val editText = focusedEditor?.editText
        if (editText?.hasFocus() != true) return null
        return editText.selectionStart to editText.selectionEnd
    }

    override fun onSizeChanged(orientation: Int, action: Int) {
        FLog.d(TAG, "onOrientationChanged $orientation, $action")
        // Only an active focused editor reacts; otherwise the change is ignored.
        withFocusedEditor({ applyOrientation(action) })
    }

    override fun onSizeChangedWithAnimation(keyboardHeight: Int, orientation: Int, action: Boolean) {
        FLog.d(TAG, "onKeyboardHeightChanged $keyboardHeight, $orientation, $action")
        withFocusedEditor(
            { applyKeyboardHeight(keyboardHeight) },
            {
                // The keyboard is closed and no editor is active, so leftover offsets are undone.
                // E.g. translationY 40 and scrollY 300 give setScale(0f, -300), which brings both
                // back to zero. A value already at zero maps to null and is skipped.
                if (keyboardHeight == 0) {
                    FLog.d(
                        TAG,
                        "onKeyboardHeightChanged adjustByTranslationY:${translationY} adjustByScrollYBy:${scrollY}"
                    )
                    setScale(
                        translationY.takeIf { it != 0f }?.let { 0f },
                        scrollY.takeIf { it != 0 }?.let { -scrollY }
                    )
                }
            }
        )
    }

    /**
     * A new editor is created with the flag true, unlike publishEvent, and initialised once with
     * initWith. An existing one is returned unchanged, and bad params or a missing inputId give
     * null.
     */
    override fun createEditor(params: String?): InputInfo? {
        val showInputParams = parseInputParams(params) ?: return null
        val inputId = showInputParams.inputId ?: return null

        val editor = inputs[inputId] ?: InputTextEditor(
            pageCore,
            editorsLayout,
            InputInfo.EditorType.INPUT,
            inputId,
            true
        ).also {
            inputs.put(inputId, it)
            it.initWith(showInputParams)
        }
        return editor.editText
    }

    /**
     * Textarea counterpart of createEditor.
     */
    override fun getEditor(params: String?): InputInfo? {
        val showTextAreaParams = parseTextAreaParams(params) ?: return null
        val inputId = showTextAreaParams.inputId ?: return null

        val editor = textAreas[inputId] ?: TextAreaEditor(
            pageCore,
            editorsLayout,
            InputInfo.EditorType.TEXTAREA,
            inputId,
            true
        ).also {
            textAreas.put(inputId, it)
            it.initWith(showTextAreaParams)
        }
        return editor.editText
    }

    override fun dispatchEvent(params: String?, callbackId: String?) {
        updateInputInternal("updateNativeInput", params, callbackId)
    }

    override fun notifyWebView(params: String?, callbackId: String?) {
        updateTextAreaInternal("updateNativeTextArea", params, callbackId)
    }

    /**
     * The same offset goes to the editor layout and the web view, so native editors stay over
     * their web content. Translation is absolute, while scroll is relative and added to scrollY;
     * e.g. scrollY 100 and a delta of 50 scroll both views by 50 and leave 150.
     */
    override fun setScale(adjustByTranslationY: Float?, adjustByScrollYBy: Int?) {
        val innerWebView = pageCore.pageWebView.innerView
        if (adjustByTranslationY != null) {
            editorsLayout.translationY = adjustByTranslationY
            innerWebView.translationY = adjustByTranslationY
            setTranslationY(adjustByTranslationY)
        }
        if (adjustByScrollYBy != null) {
            editorsLayout.scrollBy(0, adjustByScrollYBy)
            innerWebView.scrollBy(0, adjustByScrollYBy)
            setScrollY(scrollY + adjustByScrollYBy)
        }
    }

    override fun callbackResult(callbackId: String?, result: String?) {
        updateTextAreaInternal("textarea_updateInput", callbackId, result)
    }

    override fun evaluateScript(callbackId: String?, result: String?) {
        updateInputInternal("updateInput", callbackId, result)
    }

    /**
     * Does nothing without a focused editor that has editText, or when that editor is hidden.
     * Editors on the native keyboard hide it through the host; others hide the system soft input.
     */
    override fun hideKeyboard() {
        val textEditor = focusedEditor ?: return
        val textEditorInfo = textEditor.editText ?: return
        if (textEditorInfo.isHidden) {
            return
        }

        if (textEditorInfo.isNative) {
            pageCore.host.nativeKeyboard().hide()
        } else {
            KeyboardUtils.hideSoftInput(activity)
        }
    }

    // Runs the action on the focused editor while it is active, otherwise the default.
    private inline fun withFocusedEditor(
        action: BaseEditor.() -> Unit,
        noinline default: (() -> Unit)? = null
    ) {
        val info = focusedEditor?.editText
        if (info?.isActive == true) {
            action(focusedEditor!!)
        } else {
            default?.invoke()
        }
    }

    /**
     * Params are parsed only to find the inputId, and the raw string is handed to the editor. JSON
     * that Gson maps to null returns without any callback.
     */
    private fun updateInputInternal(eventName: String, params: String?, callbackId: String?) {
        if (params.isNullOrBlank()) {
            failCallback(eventName, callbackId)
            return
        }
        val updateInputParams = try {
            gSon.fromJson(params, UpdateInputParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            failCallback(eventName, callbackId)
            return
        }
        if (updateInputParams == null) {
            return
        }
        val editor = inputs[updateInputParams.inputId] ?: run {
            failCallback(eventName, callbackId)
            return
        }
        editor.updateInput(params, callbackId)
    }

    /**
     * Same flow as updateInputInternal, looking up the textarea map.
     */
    private fun updateTextAreaInternal(eventName: String, params: String?, callbackId: String?) {
        if (params.isNullOrBlank()) {
            failCallback(eventName, callbackId)
            return
        }
        val updateTextAreaParams = try {
            gSon.fromJson(params, UpdateTextAreaParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            failCallback(eventName, callbackId)
            return
        }
        if (updateTextAreaParams == null) {
            return
        }
        val editor = textAreas[updateTextAreaParams.inputId] ?: run {
            failCallback(eventName, callbackId)
            return
        }
        editor.updateTextArea(params, callbackId)
    }

    /**
     * A failure is reported only when there is a callback id to answer.
     */
    private fun failCallback(apiName: String, callbackId: String?) {
        if (apiName.isBlank() || callbackId.isNullOrBlank()) {
            return
        }
        pageCore.invokeCallback(callbackId, apiFailString(apiName))
    }

    companion object {
        private const val TAG = "TextEditorManager"
    }
}
