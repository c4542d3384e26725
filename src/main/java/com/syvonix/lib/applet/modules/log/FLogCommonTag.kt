/*
 * Holds the tag strings that the logging helpers pass to FLog, so entries of one kind share a tag
 * and can be filtered together.
 */
package com.syvonix.lib.applet.modules.log

/**
 * 本地日志tag，按需添加
 */
object FLogCommonTag {
    const val APPLET_STATUS: String = "appletStatus"
    const val DOWNLOAD: String = "download"
    const val SDK_INIT: String = "sdkInit"

    const val REQUEST: String = "request"
    const val OFFLINE_PACKAGE: String = "offlinePackage"
}
