package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.interfaces.FinCallback
import java.io.IOException

/**
 * Manages an applet's trace log files. It lists the files for an appId against an API server,
 * uploads one by path, and deletes one or all of them. Upload and single-file delete may throw
 * IOException, and only the single delete answers with a direct Boolean; the other methods answer
 * through FinCallback.
 */
interface IAppletTraceManager {

    /**
     * 获取 该小程序 appID 日志文件列表
     */
    fun getAppletTraceLogs(context: Context, apiServer: String, appId: String, callback: FinCallback<List<String>>)

    /**
     * 上报 日志文件
     */
    @Throws(IOException::class)
    fun reportAppletTraceLog(context: Context, apiServer: String, appId: String, filePath: String, callback: FinCallback<Any>)

    /**
     * 删除 所有小程序 日志文件
     */
    fun deleteAllAppletTraceLogFiles(context: Context, callback: FinCallback<Any>)

    /**
     * 删除 日志文件
     */
    @Throws(IOException::class)
    fun deleteAppletTraceLogFile(context: Context, filePath: String): Boolean

}
