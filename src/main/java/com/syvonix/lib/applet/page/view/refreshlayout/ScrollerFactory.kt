/*
 * Creates a new OverScroller bound to the stored context each time this Function0 is invoked.
 */
package com.syvonix.lib.applet.page.view.refreshlayout

import android.content.Context
import android.widget.OverScroller

internal class ScrollerFactory(val context: Context) : Function0<OverScroller> {
    override fun invoke(): OverScroller {
        return OverScroller(context)
    }
}
