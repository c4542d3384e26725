/*
 * A multi-line BaseEditor for textareas. It turns off single-line mode, handles IME confirm
 * actions, and reads textarea-specific show and update parameters (auto height and the confirm
 * bar). It reports line-count changes and confirm presses to the page as JSON events. Event
 * heights are sent both as pixels or dp and as rpx, where the app screen width counts as 750 rpx.
 */
package com.syvonix.lib.applet.input

import android.view.Gravity
import android.view.inputmethod.EditorInfo
import com.syvonix.lib.applet.model.ShowParams
import com.syvonix.lib.applet.model.ShowTextAreaParams
import com.syvonix.lib.applet.model.UpdateParams
import com.syvonix.lib.applet.model.UpdateTextAreaParams
import com.syvonix.lib.applet.modules.ext.getTextLineCount
import com.syvonix.lib.applet.modules.ext.floatAppScreenWidth
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.px2dip
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.utils.KeyboardUtils
import kotlin.math.min
import org.json.JSONException
import org.json.JSONObject

internal class TextAreaEditor(
    pageCore: PageCore,
    textEditorsLayout: TextEditorLayout,
    type: InputInfo.EditorType,
    startTime: Long,
    init: Boolean
) : BaseEditor(pageCore, textEditorsLayout, type, startTime, init) {
    /**
     * -1 never equals a TextView line count, so the first notifyLineCountChange always reports.
     */
    private var lineCount: Int = -1

    init {
        initEditor()
    }

    override fun setupEditText(
        input: InputInfo,
        confirmHold: Boolean?,
        confirmType: String?
    ) {
        // confirmHold and confirmType are ignored here; a textarea only switches to multi-line
        // input.
        input.setSingleLine(false)
    }

    override fun initEditor() {
        super.initEditor()
        currentEditor().apply {
            setOnEditorActionListener { _, actionId, _ ->
                onConfirm()
                return@setOnEditorActionListener when (actionId) {
                    EditorInfo.IME_ACTION_SEND,
                    EditorInfo.IME_ACTION_SEARCH,
                    EditorInfo.IME_ACTION_GO,
                    EditorInfo.IME_ACTION_DONE -> {
                        // With confirmHold the keyboard stays up; returning true marks the action
                        // as handled.
                        if (!inputProperties().confirmHold) {
                            KeyboardUtils.hideSoftInput(this@TextAreaEditor.context)
                        }
                        true
                    }
                    else -> false
                }
            }
        }
        // These are written after super.initEditor, so they replace any values the base set for
        // these two fields.
        inputProperties().confirmType = "return"
        inputProperties().showConfirmBar = false
    }

    override fun showEditor(showParams: ShowParams) {
        // Only reapplies multi-line mode; showParams is not read here.
        setupEditText(currentEditor())
    }

    override fun calculateHeight(): Int {
        val height = currentEditor().height
        // Falls back to line count times lineHeight while there is no layout. For example, view
        // height 300, layout height 120 and maxHeight 100 give min(300, min(120, 100)) = 100; with
        // maxHeight 0 the result is 120.
        val textHeight = currentEditor().layout?.height ?: calculateLineCount() * currentEditor().lineHeight
        val maxHeight = currentEditor().maxHeight
        return if (maxHeight > 0) {
            min(height, min(textHeight, maxHeight))
        } else {
            min(height, textHeight)
        }
    }

    override fun calculateLineCount(): Int {
        // getTextLineCount is consulted only when the TextView reports more than one line. The
        // result is clamped to at least 1, so empty text counts as one line.
        val lines =
            if (currentEditor().lineCount > 1) currentEditor().getTextLineCount(currentEditor().width) else 1
        return if (lines >= 1) lines else 1
    }

    override fun notifyLineCountChange() {
        val oldLineCount = lineCount
        lineCount = currentEditor().lineCount
        val changed = oldLineCount != lineCount
        if (!changed) return
        val linHeight = currentEditor().lineHeight
        // Rpx example: if floatAppScreenWidth is 1080, a height of 200 px gives 200 × 750 / 1080 =
        // 138 after truncation.
        val height = currentEditor().layout?.height ?: linHeight * lineCount
        val heightRpx =
            (height * (750f / editorLayout().host.floatAppScreenWidth())).toInt()
        val eventObj = JSONObject()
        eventObj.put("inputId", currentEditor().inputId)
        eventObj.put("height", context.px2dip(height).toInt())
        eventObj.put("heightRpx", heightRpx)
        eventObj.put("lineCount", lineCount)
        eventObj.put("lineHeight", context.px2dip(linHeight).toInt())
        dispatchEvent(
            "custom_event_onTextareaLineChange",
            eventObj.toString()
        )
        FLog.d(TAG, "custom_event_onTextareaLineChange : $eventObj")
        // Reached only on a real change, after the event has been dispatched.
        scheduleUpdate(elapsedTime)
    }

    fun sendConfirmEvent() {
        val confirmBarHeight = editorLayout().textAreaConfirmBar.height
        // elapsedTime is added to the confirm bar's pixel height. Unlike the line-change event,
        // this height is sent without dp conversion.
        val totalHeight = elapsedTime + confirmBarHeight
        val heightRpx =
            (totalHeight * (750f / editorLayout().host.floatAppScreenWidth())).toInt()
        val json = JSONObject()
        try {
            json.put("inputId", currentEditor().inputId)
            json.put("height", totalHeight)
            json.put("heightRpx", heightRpx)
            json.putOpt("cursor", currentEditor().selectionStart)
            json.putOpt("value", currentEditor().text.toString())
            json.put("lineCount", currentEditor().lineCount)
            json.put("lineHeight", context.px2dip(currentEditor().lineHeight).toInt())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        dispatchEvent(
            "custom_event_onKeyboardConfirm",
            json.toString()
        )
    }

    override fun shouldHoldKeyboard(): Boolean {
        // The keyboard is held exactly when the confirm bar is shown.
        return inputProperties().showConfirmBar
    }

    override fun parseUpdateParams(data: String?): UpdateParams? {
        if (data.isNullOrEmpty()) {
            return null
        }
        var result: UpdateTextAreaParams?
        try {
            // Malformed JSON is logged and treated like empty input, so the method returns null.
            result = gson().fromJson(data, UpdateTextAreaParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            result = null
        }
        if (result != null) {
            val showConfirmBar = result.showConfirmBar
            // Only an explicit showConfirmBar changes the stored flag; if it is absent, the
            // current value is kept.
            if (showConfirmBar != null) {
                inputProperties().showConfirmBar = showConfirmBar
            }
            return result
        }

        return null
    }

    override fun applyShowParams(showParams: ShowParams) {
        super.applyShowParams(showParams)
        if (showParams !is ShowTextAreaParams) {
            return
        }
        // The flag is inverted: autoHeight true passes false to setAutoHeight, and update applies
        // the same inversion.
        setAutoHeight(!showParams.autoHeight)
        inputProperties().showConfirmBar = showParams.showConfirmBar
    }

    override fun update(data: String?, eventName: String?): UpdateTextAreaParams? {
        FLog.d(TAG, "updateTextArea $data, $eventName")
        // Returns null and publishes nothing unless the base update yields UpdateTextAreaParams.
        // Otherwise it publishes eventName with a payload holding only inputId.
        return (super.update(data, eventName) as? UpdateTextAreaParams)?.also {
            it.autoHeight?.let { auto -> setAutoHeight(!auto) }
            val res = JSONObject()
            try {
                res.put("inputId", it.inputId)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            editorLayout().publishEvent(eventName, res.toString())
        }
    }

    override fun setTextAlign(align: String?) {
        // Null or unknown alignment falls back to start and top, the same as "left".
        val gravity = when (align) {
            "left" -> Gravity.START or Gravity.TOP
            "center" -> Gravity.CENTER
            "right" -> Gravity.END or Gravity.TOP
            else -> Gravity.START or Gravity.TOP
        }
        currentEditor().gravity = gravity
    }

    override fun setConfirmTypeImeOptions(confirmType: String?) {
        // A null type is stored as "return", but imeOptions maps "return" and any unlisted type to
        // IME_ACTION_NONE. The extract UI is disabled in every case.
        this.inputProperties().confirmType = confirmType.orDefault("return")
        currentEditor().imeOptions = when (confirmType) {
            "done" -> EditorInfo.IME_ACTION_DONE
            "go" -> EditorInfo.IME_ACTION_GO
            "next" -> EditorInfo.IME_ACTION_NEXT
            "search" -> EditorInfo.IME_ACTION_SEARCH
            "send" -> EditorInfo.IME_ACTION_SEND
            else -> EditorInfo.IME_ACTION_NONE
        }.or(EditorInfo.IME_FLAG_NO_EXTRACT_UI)
    }

    companion object {
        private const val TAG = "TextArea"
    }
}
