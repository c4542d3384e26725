/*
 * TextWatcher that logs every change to an editor's text. While watching is on, each finished edit
 * pushes the new text into the editor and asks it to recount lines. It also recounts when an
 * editor holding the keyboard has its text cleared.
 */
package com.syvonix.lib.applet.input

import android.text.Editable
import android.text.TextWatcher
import com.syvonix.lib.applet.modules.log.FLog

internal class TextEditorWatcher(private val textEditor: BaseEditor) : TextWatcher {

    // When set, text changes are forwarded to the editor.
    private var suppressWatch = false

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        FLog.d(TAG, "beforeTextChanged $s, $start, $count, $after")
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        FLog.d(TAG, "onTextChanged $s, $start, $before, $count")
        // Matches a deletion that leaves the text empty, e.g. before 3, count 0.
        if (textEditor.isHoldKeyboard() && s.isEmpty() && before > 0 && count == 0) {
            textEditor.notifyLineCountChange()
        }
    }

    override fun afterTextChanged(s: Editable) {
        FLog.d(TAG, "afterTextChanged $s")
        if (suppressWatch) {
            textEditor.updateValue(s.toString(), false)
            textEditor.notifyLineCountChange()
        }
    }

    fun startWatching() {
        suppressWatch = true
    }

    fun stopWatching() {
        suppressWatch = false
    }

    companion object {
        private const val TAG = "TextEditorWatcher"
    }
}
