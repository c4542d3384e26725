package com.syvonix.lib.applet.api.media

import android.app.Activity
import android.content.Context
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.TaskExecutor
import java.io.File
import java.util.concurrent.Executor

/**
 * What the media handlers share: the applet screen, its config (appId), its files and the
 * executor their file work runs on.
 */
internal open class BridgeHandler(val host: Host) {

    val context: Activity
        get() = host.activity

    val appInfo: AppConfig
        get() = host.appConfig

    val fileManager: FileManager by lazy { FileManager(host.appConfig) }

    val executor: Executor = Executor { TaskExecutor.submit { it.run() } }

    /**
     * The applet's files: finfile:// (or package) paths to disk files, and the temp directory the
     * media results are written to (a "tmp_" name there is "finfile://<name>").
     */
    inner class FileManager(private val appConfig: AppConfig) {

        fun getLocalFile(context: Context, path: String): File =
            File(appConfig.getLocalFileAbsolutePath(context, path))

        fun getDirForWrite(): File = AppletTempDirProvider.createByAppConfig(context, appConfig).getDirForWrite()
    }
}
