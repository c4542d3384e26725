/*
 * Operations an editor needs from its host: state, sizes, cursor and hiding.
 */
package com.syvonix.lib.applet.input

internal interface EditorHost {
    fun getEditorState(): EditorState
    fun getHeight(): Int
    fun getLineHeight(): Int
    fun setCursor(cursor: Int)
    fun hide()
}
