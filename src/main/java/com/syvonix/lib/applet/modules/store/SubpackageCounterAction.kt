/*
 * Counts down pending subpackages in a shared IntRef. Only the call that brings it to exactly zero
 * reports the install and completes the callback, so the counter must start at the expected number
 * of calls.
 */
package com.syvonix.lib.applet.modules.store

import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.log.FLog
import kotlin.jvm.internal.Ref

internal class SubpackageCounterAction(
    private val counter: Ref.IntRef,
    private val reportAction: InstallReportAction,
    private val callback: FinSimpleCallback<String>
) : () -> Unit {

    override fun invoke() {
        counter.element--
        if (counter.element == 0) {
            FLog.d("FinStoreImpl", "unzip subpackages success")
            reportAction.invoke(true)
            callback.onSuccess("")
        }
    }
}
