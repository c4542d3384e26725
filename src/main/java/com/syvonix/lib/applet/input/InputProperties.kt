/*
 * Mutable per-editor input settings. Cursor and both selection fields start at -1, confirmType
 * starts at "done", and every flag starts false.
 */
package com.syvonix.lib.applet.input

import com.syvonix.lib.applet.model.PlaceholderStyle

data class Properties(
    var confirmHold: Boolean = false,
    var confirmType: String = "done",
    var cursor: Int = -1,
    var data: String? = null,
    var holdKeyboard: Boolean = false,
    var placeholder: String? = null,
    var placeholderStyle: PlaceholderStyle? = null,
    var selectionEnd: Int = -1,
    var selectionStart: Int = -1,
    var showConfirmBar: Boolean = false
)
