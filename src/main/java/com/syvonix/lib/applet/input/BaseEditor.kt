/*
 * Drives one native text field for a page element. initEditor attaches a hidden InputInfo to the
 * TextEditorLayout. initWith and updateWith apply the page's ShowParams (kind, limits, text, style
 * and place), and updateWith also shows and focuses the field. Focus changes start or stop the
 * TextEditorWatcher and publish keyboard show and complete events carrying the field's inputId,
 * text and cursor. Keyboard heights reach applyKeyboardHeight through scheduleUpdate, which passes
 * a shift to the textEditorManager so the field stays visible. Properties holds the state these
 * steps share: value, placeholder and confirm settings.
 */
package com.syvonix.lib.applet.input

import android.content.Context
import android.graphics.Color
import android.text.InputFilter
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import com.google.gson.Gson
import com.syvonix.lib.applet.model.ShowParams
import com.syvonix.lib.applet.model.UpdateInputParams
import com.syvonix.lib.applet.model.UpdateParams
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.dp2pixels
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore
import org.json.JSONObject

/**
 * One native editor of a page: its field (InputInfo) laid over the page at the element's place,
 * its settings (Properties), the events it sends the page (value changes, confirm, focus, blur)
 * and the page shift that keeps it above the keyboard. Subclasses give the input or textarea
 * behaviour. With embedded (init) true the field is drawn on its widget's surface instead.
 */
internal abstract class BaseEditor(
    val pageCore: PageCore,
    private val textEditorsLayout: TextEditorLayout,
    val type: InputInfo.EditorType,
    inputId: Long,
    private val embedded: Boolean
) {

    /**
     * Read from pageCore on each access, not stored.
     */
    val context: Context
        get() = pageCore.context

    /**
     * currentEditor() reads this with !!, so every method that goes through it throws while this
     * is null.
     */
    var editText: InputInfo? = InputInfo(pageCore, inputId, type, embedded)
        private set

    private val properties = Properties()
    /**
     * Stopped around page-driven setText in applyShowParams and started again only while the field
     * has focus.
     */
    private val watcher = TextEditorWatcher(this)
    /**
     * When true, a style height from the page becomes WRAP_CONTENT instead of a fixed pixel
     * height.
     */
    private var autoHeight = false

    /** The keyboard height (px) last applied to this editor. */
    var elapsedTime: Long = 0
        private set

    fun currentEditor(): InputInfo = editText!!

    fun inputProperties(): Properties = properties

    fun gson(): Gson = gSon

    fun editorLayout(): TextEditorLayout = textEditorsLayout

    /**
     * Looked up on pageCore on each access.
     */
    private val manager: InputEditor
        get() = pageCore.textEditorManager

    /**
     * The field starts GONE with 0x0 layout params until applyShowParams sizes it. It is added
     * only when it has no parent, because addView throws for a view that already has one.
     */
    open fun initEditor() {
        val input = currentEditor()
        input.setBackgroundColor(Color.TRANSPARENT)
        input.setPadding(0, 0, 0, 0)
        input.visibility = View.GONE
        setupEditText(input)
        input.addTextChangedListener(watcher)
        input.setOnFocusChangeListener { _, hasFocus -> onFocusChanged(hasFocus) }
        if (input.parent == null) {
            textEditorsLayout.addView(input, FrameLayout.LayoutParams(0, 0))
        }
    }

    /**
     * A null confirmHold keeps the stored value, and a null confirmType applies the stored type
     * again.
     */
    open fun setupEditText(input: InputInfo, confirmHold: Boolean? = null, confirmType: String? = null) {
        input.setSingleLine(true)
        confirmHold?.let { properties.confirmHold = it }
        setConfirmTypeImeOptions(confirmType ?: properties.confirmType)
    }

    /** Shows the field and gives it the focus and the keyboard. */
    open fun showEditor(showParams: ShowParams) {
        setupEditText(currentEditor(), showParams.confirmHold, showParams.confirmType)
    }

    /**
     * The params are applied first, so showEditor and focus see the new type; isNative chooses the
     * keyboard in focus().
     */
    fun updateWith(showParams: ShowParams) {
        applyShowParams(showParams)
        showEditor(showParams)
        focus()
    }

    /**
     * Applies the params and clears isHidden, but neither changes visibility nor requests focus.
     */
    fun initWith(showParams: ShowParams) {
        applyShowParams(showParams)
        currentEditor().isHidden = false
    }

    /**
     * The editor is registered as focused before requestFocus. Native kinds (idcard, number,
     * digit) use the host's own keypad, which reports heights to the manager; other kinds ask the
     * system IME.
     */
    private fun focus() {
        val input = currentEditor()
        input.isHidden = false
        input.visibility = View.VISIBLE
        manager.setFocusedEditor(this)
        input.requestFocus()
        if (input.isNative) {
            val keypad = pageCore.host.nativeKeyboard()
            keypad.keyboardHeightObserver = manager
            keypad.setEditText(input)
            keypad.show()
        } else {
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * On blur, only a non-embedded field is hidden; an embedded one stays drawn on its widget
     * surface.
     */
    private fun onFocusChanged(hasFocus: Boolean) {
        val input = currentEditor()
        input.isActive = hasFocus
        if (hasFocus) {
            manager.setFocusedEditor(this)
            pageCore.currentInputId = input.inputId.toInt()
            watcher.startWatching()
            dispatchEvent("custom_event_onKeyboardShow", valueJson().toString())
        } else {
            watcher.stopWatching()
            if (!embedded) {
                input.visibility = View.GONE
                input.isHidden = true
            }
            dispatchEvent("custom_event_onKeyboardComplete", valueJson().toString())
        }
    }

    /** The Enter/confirm key: tells the page, and hides the keyboard unless confirmHold. */
    fun onConfirm() {
        dispatchEvent("custom_event_onKeyboardConfirm", valueJson().toString())
        // The keyboard stays open if confirmHold, the holdKeyboard property or the subclass's
        // shouldHoldKeyboard asks for it.
        if (!properties.confirmHold && !isHoldKeyboard()) {
            manager.hideKeyboard()
            currentEditor().clearFocus()
        }
    }

    fun isHoldKeyboard(): Boolean = properties.holdKeyboard || shouldHoldKeyboard()

    open fun shouldHoldKeyboard(): Boolean = false

    /** A value typed by the user (fromPage false) is sent to the page; one from the page is only set. */
    fun updateValue(value: String, fromPage: Boolean) {
        // The stored value is updated either way; only the event depends on fromPage.
        properties.data = value
        if (!fromPage) {
            dispatchEvent("custom_event_setKeyboardValue", valueJson().toString())
        }
    }

    /**
     * For example {"inputId":3,"value":"ab","cursor":2}, where cursor is the selection start.
     */
    private fun valueJson(): JSONObject {
        val input = currentEditor()
        return JSONObject()
            .put("inputId", input.inputId)
            .put("value", input.text.toString())
            .put("cursor", input.selectionStart)
    }

    fun dispatchEvent(name: String, json: String) {
        FLog.d(TAG, "$name $json")
        pageCore.publishEvent(name, json)
    }

    /** Once the field is laid out again, places it above a keyboard of keyboardHeight px. */
    fun scheduleUpdate(keyboardHeight: Long) {
        // Posting waits for the next layout pass, so the location and height read in
        // applyKeyboardHeight reflect new layout params.
        currentEditor().post { applyKeyboardHeight(keyboardHeight.toInt()) }
    }

    fun setAutoHeight(autoHeight: Boolean) {
        this.autoHeight = autoHeight
    }

    open fun calculateHeight(): Int = currentEditor().height

    open fun calculateLineCount(): Int = 1

    open fun notifyLineCountChange() {}

    open fun parseUpdateParams(data: String?): UpdateParams? {
        // Null, empty or unparsable data gives null, and update then applies nothing.
        if (data.isNullOrEmpty()) return null
        return try {
            gson().fromJson(data, UpdateInputParams::class.java)
        } catch (e: Exception) {
            null
        }
    }

    /** Value, placeholder, kind, limits and place of the field. */
    open fun applyShowParams(showParams: ShowParams) {
        val input = currentEditor()
        showParams.type?.let { type ->
            input.textEditorInputType = type
            // isNative later decides between the host keypad and the system IME; other types keep
            // the current inputType.
            input.isNative = type == "idcard" || type == "number" || type == "digit"
            input.inputType = when (type) {
                "number" -> InputType.TYPE_CLASS_NUMBER
                "digit" -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                else -> input.inputType
            }
        }
        // This runs after the type branch, so password overrides a number or digit inputType.
        if (showParams.password == true) {
            input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        showParams.maxLength?.let { max ->
            input.filters = if (max >= 0) arrayOf(InputFilter.LengthFilter(max)) else arrayOf()
        }
        showParams.placeholder?.let {
            properties.placeholder = it
            input.hint = it
        }
        showParams.confirmType?.let { setConfirmTypeImeOptions(it) }
        showParams.confirmHold?.let { properties.confirmHold = it }
        showParams.value?.let { value ->
            if (value != input.text.toString()) {
                watcher.stopWatching()
                input.setText(value)
                input.setSelection(value.length)
                if (input.isActive) watcher.startWatching()
            }
            updateValue(value, true)
        }
        showParams.style?.let { style ->
            style.fontSize?.let { input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, it) }
            // runCatching drops colour strings that Color.parseColor rejects.
            style.color?.let { color -> runCatching { input.setTextColor(Color.parseColor(color)) } }
            setTextAlign(style.textAlign)
            // The existing params are reused, so page values not given here keep their previous
            // dp-converted sizes and margins.
            val params = (input.layoutParams as? FrameLayout.LayoutParams)
                ?: FrameLayout.LayoutParams(0, 0)
            style.width?.let { params.width = it.dp2pixels(context) }
            style.height?.let { params.height = if (autoHeight) FrameLayout.LayoutParams.WRAP_CONTENT else it.dp2pixels(context) }
            style.left?.let { params.leftMargin = it.dp2pixels(context) }
            style.top?.let { params.topMargin = it.dp2pixels(context) }
            input.layoutParams = params
        }
    }

    /**
     * An update from the page (value or style) for the field; answered to callbackId with the
     * update's event.
     */
    open fun update(data: String?, eventName: String?): UpdateParams? {
        val params = parseUpdateParams(data) ?: return null
        try {
            // The same JSON is parsed twice, once as the UpdateParams returned and once as the
            // ShowParams applied. A failure in the second is only logged, and params is still
            // returned.
            applyShowParams(gson().fromJson(data, ShowParams::class.java))
        } catch (e: Exception) {
            FLog.e(TAG, "update $eventName failed", e)
        }
        return params
    }

    fun updateInput(params: String?, callbackId: String?) {
        update(params, "updateInput")
        answer(callbackId, "updateInput")
    }

    fun updateTextArea(params: String?, callbackId: String?) {
        update(params, "updateTextArea")
        answer(callbackId, "updateTextArea")
    }

    private fun answer(callbackId: String?, apiName: String) {
        // A blank callbackId gets no answer; otherwise the answer looks like
        // {"errMsg":"updateInput:ok","inputId":3}.
        if (callbackId.isNullOrBlank()) return
        pageCore.invokeCallback(callbackId, JSONObject()
            .put("errMsg", "$apiName:ok")
            .put("inputId", currentEditor().inputId)
            .toString())
    }

    open fun setTextAlign(align: String?) {
        currentEditor().gravity = when (align) {
            "center" -> Gravity.CENTER
            "right" -> Gravity.END or Gravity.CENTER_VERTICAL
            else -> Gravity.START or Gravity.CENTER_VERTICAL
        }
    }

    open fun setConfirmTypeImeOptions(confirmType: String?) {
        properties.confirmType = confirmType ?: "done"
        // A null or unknown confirmType maps to IME_ACTION_DONE. A null is stored as "done", but
        // an unknown string is stored as given. IME_FLAG_NO_EXTRACT_UI keeps the IME from
        // switching to its full-screen extract editor.
        currentEditor().imeOptions = when (confirmType) {
            "go" -> EditorInfo.IME_ACTION_GO
            "next" -> EditorInfo.IME_ACTION_NEXT
            "search" -> EditorInfo.IME_ACTION_SEARCH
            "send" -> EditorInfo.IME_ACTION_SEND
            else -> EditorInfo.IME_ACTION_DONE
        } or EditorInfo.IME_FLAG_NO_EXTRACT_UI
    }

    /** On rotation the field is laid out again for the current keyboard. */
    fun applyOrientation(orientation: Int) {
        // Reuses the last keyboard height applied.
        scheduleUpdate(elapsedTime)
    }

    /**
     * Shifts the page up so the field's bottom stays above a keyboard of keyboardHeight px; a
     * height of 0 (the keyboard closed while the field keeps the focus) undoes the shift.
     */
    fun applyKeyboardHeight(keyboardHeight: Int) {
        elapsedTime = keyboardHeight.toLong()
        if (keyboardHeight <= 0) {
            manager.setScale(0f, null)
            return
        }
        val input = currentEditor()
        val location = IntArray(2)
        input.getLocationInWindow(location)
        // For example, a root height of 2000 and a keyboard of 800 leave a visible bottom of 1200.
        // A field at y 1100 that is 150 high overlaps by 50, so setScale receives -50 plus the
        // current translationY, since the measured location already includes any earlier shift.
        val visibleBottom = pageCore.rootView.height - keyboardHeight
        val overlap = location[1] + input.height - visibleBottom
        // Without overlap nothing is called, so any earlier shift stays as it is.
        if (overlap > 0) {
            manager.setScale(-overlap.toFloat() + textEditorsLayout.translationY, null)
        }
    }

    companion object {
        private const val TAG = "BaseEditor"
    }
}
