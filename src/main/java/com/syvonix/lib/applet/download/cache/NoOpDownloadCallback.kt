/*
 * Gives each TbsManager.InitCallback callback overridden here an empty body, and the class is open
 * so subclasses can override only the events they need.
 */
package com.syvonix.lib.applet.download.cache

open class NoOpDownloadCallback : TbsManager.InitCallback {
    override fun onDisabled() {

    }

    override fun onViewInitFinished(success: Boolean) {

    }

    override fun onDownloadProgress(progress: Int) {

    }

    override fun onDownloadFinish(success: Boolean) {

    }

    override fun onInstallFinish() {

    }
}
