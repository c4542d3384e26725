/*
 * Bridges one subpackage download into a shared CountDownLatch: each completion, success or
 * failure, counts the latch down exactly once. A failure also raises the shared hasError flag, so
 * the thread waiting on the latch can tell whether every subpackage arrived.
 */
package com.syvonix.lib.applet.modules.store

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.Package
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

internal class PackageDownloadCallback(
    private val pkg: Package,
    appletStore: AppletStore,
    frameworkInfo: FrameworkInfo,
    applet: FinApplet,
    private val appId: String,
    private val updateCallback: AppletUpdateCallback,
    private val latch: CountDownLatch,
    private val hasError: AtomicBoolean
) : FinSimpleCallback<File>() {
    override fun onError(code: Int, msg: String?) {
        FLog.d("FinStoreImpl", "checkFinAppletForUpdate downloadSubpackage onError $appId, $pkg, $code, $msg")
        // Set before counting down, so the waiter already sees the failure once it is released.
        hasError.set(true)
        latch.countDown()
    }

    override fun onSuccess(result: File) {
        FLog.d("FinStoreImpl", "checkFinAppletForUpdate downloadSubpackage onSuccess $appId, $pkg")
        updateCallback.invoke(null)
        latch.countDown()
    }
}
