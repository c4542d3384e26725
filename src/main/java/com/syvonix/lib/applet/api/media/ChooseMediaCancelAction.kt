/*
 * Turns a cancelled picker into a failed call through cancelAsFail on the task's callback.
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.api.cancelAsFail

internal class ChooseMediaCancelAction(
    private val parent: ChooseMediaTask
) : () -> Unit {

    override fun invoke() {
        cancelAsFail(parent.callback)
    }
}
