/*
 * Resolves the temp area's directories. Writes go to temp/<user dir> under the
 * framework-independent applet directory. Reads try that folder first, then temp/<user dir>, and
 * finally temp itself, both under the frameworkVersion applet directory.
 */
package com.syvonix.lib.applet.appletdir

import android.content.Context
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.utils.AppUtils
import java.io.File
import kotlin.jvm.JvmStatic

/**
 * temp 目录相关的类。
 *
 * 写入目录为小程序目录下的 temp/{用户目录}，读取时还会查找框架版本对应的小程序目录下的 temp/{用户目录} 及 temp 目录本身。
 */
class AppletTempDirProvider(
    context: Context,
    finAppletStoreName: String,
    frameworkVersion: String,
    appId: String,
) : AbsAppletDirProvider(context, finAppletStoreName, frameworkVersion, appId) {

    companion object {

        private const val DIR_NAME = "temp"

        /**
         * 根据 [appConfig] 创建实例
         *
         * @param context Context
         * @param appConfig AppConfig
         * @return 对应目录实例
         */
        @JvmStatic
        fun createByAppConfig(context: Context, appConfig: AppConfig): AppletTempDirProvider {
            return AppletTempDirProvider(
                context,
                appConfig.finAppletStoreName,
                appConfig.frameworkVersion,
                appConfig.appId
            )
        }
    }

    override fun getDirForWrite(): File {
        return File(AppUtils.getAppletDirWithoutFramework(context, finAppletStoreName, appId), DIR_NAME).let { storeDir ->
            File(storeDir, getUserDir()).apply {
                if (!exists()) {
                    mkdirs()
                }
            }
        }
    }

    override fun getDirsForRead(): List<File> {
        val list = arrayListOf<File>()

        // Searched first, so a file in the write location shadows same-named files in the
        // framework-version folders.
        list.add(
            File(
                AppUtils.getAppletDirWithoutFramework(context, finAppletStoreName, appId),
                DIR_NAME
            ).let { File(it, getUserDir()) }
        )
        // Only the framework-version temp folder is also searched without a user subdirectory.
        // Files placed directly in it are found, but only after both per-user folders miss.
        val tempDir = File(
            AppUtils.getFrameworkAppletDir(context, finAppletStoreName, frameworkVersion, appId),
            DIR_NAME
        )
        list.add(File(tempDir, getUserDir()))
        list.add(tempDir)

        return list
    }
}
