package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.R

/**
 * After the local framework zip is loaded: with an applet zip, unzip it and start; without one,
 * start on the files in place. A framework that does not load fails with 13013.
 */
internal class LocalFrameworkLoadCallback(
    private val appletPath: String?,
    private val pushFrameworkAndStartApp: () -> Unit,
    private val pushAppletAndStartApp: () -> Unit,
    private val errorCallback: (Int, Int) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(isSuccess: Boolean) {
        if (!isSuccess) {
            errorCallback(13013, R.string.fin_applet_offline_framework_unzip_failed)
            return
        }
        if (appletPath == null) {
            pushFrameworkAndStartApp()
        } else {
            pushAppletAndStartApp()
        }
    }
}
