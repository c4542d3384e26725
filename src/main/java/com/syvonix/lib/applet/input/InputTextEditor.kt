package com.syvonix.lib.applet.input

import android.view.inputmethod.EditorInfo
import com.syvonix.lib.applet.page.PageCore

/**
 * The native single-line input: the confirm key tells the page and, unless confirmHold, hides the
 * keyboard.
 */
internal class InputTextEditor(
    pageCore: PageCore,
    textEditorsLayout: TextEditorLayout,
    type: InputInfo.EditorType,
    inputId: Long,
    init: Boolean
) : BaseEditor(pageCore, textEditorsLayout, type, inputId, init) {

    init {
        initEditor()
    }

    override fun initEditor() {
        super.initEditor()
        currentEditor().setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) return@setOnEditorActionListener false
            onConfirm()
            true
        }
    }
}
