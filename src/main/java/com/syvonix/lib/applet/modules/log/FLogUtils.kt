/*
 * Top-level helpers that build fixed message templates for applet state changes, downloads, SDK
 * init and offline packages, and send them through FLog under the FLogCommonTag tags. Messages
 * embed the appId as [appId=...] so entries can be matched to one applet; a null appId prints as
 * null.
 */
package com.syvonix.lib.applet.modules.log

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.main.state.AppletState
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.xlog.XLogLevel

/**
 * 小程序状态改变
 */
fun logAppletStatus(appId: String?, from: AppletState, to: AppletState) {
    FLog.i(FLogCommonTag.APPLET_STATUS, "[appId=$appId] from ${AppletState.describe(from)} to ${AppletState.describe(to)}")
}

/**
 * 日志打印 下载请求
 */
fun logDownloadRequest(appId: String?, url: String) {
    FLog.i(FLogCommonTag.DOWNLOAD, "[appId=$appId] will download url:$url")
}


/**
 * 日志打印 下载结果
 */
fun logDownloadResponse(success: Boolean, appId: String?, url: String, fileName: String?, error: String? = null) {
    // Failures are logged at warn level with the error text, which prints as null when no error is
    // passed.
    if (success) {
        FLog.i(FLogCommonTag.DOWNLOAD, "[appId=$appId] download success url:$url fileName:$fileName")
    } else {
        FLog.w(FLogCommonTag.DOWNLOAD, "[appId=$appId] download fail url:$url fileName:$fileName error:$error")
    }
}

/**
 * 日志打印 小程序SDK初始化配置
 */
fun logFinSdkInit(finAppConfig: FinAppConfig) {
    // The config is serialized to JSON only after both checks pass, so the conversion is skipped
    // when logging is off or the level is above LEVEL_INFO, where the info line would be filtered
    // anyway.
    if (!FLog.isEnableLog) {
        return
    }

    if (FLog.logLevel > XLogLevel.LEVEL_INFO) {
        return
    }

    FLog.i(FLogCommonTag.SDK_INIT, getGSon().toJson(finAppConfig))
}

fun logOfflinePackage(msg: String) {
    FLog.i(FLogCommonTag.OFFLINE_PACKAGE, msg)
}
