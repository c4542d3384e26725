package com.syvonix.lib.applet.input

/**
 * What an editor's host reports of it: the text, the caret and the selection (-1 when none).
 */
internal data class EditorState(
    val value: String,
    val cursor: Int,
    val selectionStart: Int,
    val selectionEnd: Int
)
