package com.syvonix.lib.applet.input

import android.widget.FrameLayout
import com.syvonix.lib.applet.page.PageCore

internal class TextEditorLayout(val pageCore: PageCore) : FrameLayout(pageCore.context) {

    fun setEmbedded(b: Boolean) {
        // Embedded editors become fully transparent. Passing false does not restore the alpha.
        if (b) {
            alpha = 0f
        }
    }
}
