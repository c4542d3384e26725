/*
 * Resolves the store area's directories. Writes go to store/<user dir> under the directory from
 * AppUtils.getAppletDirWithoutFramework. Reads also look in store/<user dir> under the
 * frameworkVersion directory from AppUtils.getFrameworkAppletDir.
 */
package com.syvonix.lib.applet.appletdir

import android.content.Context
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.utils.AppUtils
import java.io.File
import kotlin.jvm.JvmStatic

/**
 * store 目录相关的类。
 *
 * 写入目录为小程序目录下的 store/{用户目录}，读取时还会查找框架版本对应的小程序目录下的 store/{用户目录}。
 */
class AppletStoreDirProvider(
    context: Context,
    finAppletStoreName: String,
    frameworkVersion: String,
    appId: String,
) : AbsAppletDirProvider(context, finAppletStoreName, frameworkVersion, appId) {

    companion object {

        /**
         * Folder name shared by the write path and both read paths.
         */
        private const val DIR_NAME = "store"

        /**
         * 根据 [appConfig] 创建实例
         *
         * @param context Context
         * @param appConfig AppConfig
         * @return 对应目录实例
         */
        @JvmStatic
        fun createByAppConfig(context: Context, appConfig: AppConfig): AppletStoreDirProvider {
            return AppletStoreDirProvider(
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

        // Listed first, so the write location takes priority over the framework-version folder
        // when both hold a same-named file.
        list.add(
            File(
                AppUtils.getAppletDirWithoutFramework(context, finAppletStoreName, appId),
                "$DIR_NAME/${getUserDir()}",
            )
        )
        list.add(
            File(
                AppUtils.getFrameworkAppletDir(context, finAppletStoreName, frameworkVersion, appId),
                "$DIR_NAME/${getUserDir()}",
            )
        )

        return list
    }
}
