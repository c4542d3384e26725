/*
 * Clears the manager's dialog reference once that dialog is dismissed.
 */
package com.syvonix.lib.applet.remotedebug

import android.content.DialogInterface

internal object DialogDismissListener : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        RemoteDebugManager.dialog = null
    }

}
