package com.syvonix.lib.applet.widget

import android.app.Dialog
import android.content.Context

/**
 * A dialog that asks the user to confirm a change of the applet's state; its listener hears the
 * answer.
 */
open class ConfirmDialog(context: Context) : Dialog(context) {

    interface OnAppletStateChangeListener {
        fun onAppletStateChange(appId: String?, state: Boolean)
    }
}
