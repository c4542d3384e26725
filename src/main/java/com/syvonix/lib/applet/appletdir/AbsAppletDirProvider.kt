package com.syvonix.lib.applet.appletdir

import android.content.Context
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.ProcessUtils
import java.io.File
import kotlin.jvm.JvmStatic

abstract class AbsAppletDirProvider(
    /**
     * Context
     */
    val context: Context,
    /**
     * 小程序 store 名字
     */
    val finAppletStoreName: String,
    /**
     * 框架版本号
     */
    val frameworkVersion: String,
    /**
     * 小程序ID
     */
    val appId: String,
) {

    /**
     * The AppConfig overload without strict passes false. In non-strict mode every path of the
     * general function returns a non-null string, so its !! cannot fail.
     */
    companion object {

        /**
         * 将 [finFilePath] 转换成磁盘路径，如果 [finFilePath] 不是 finfile 路径则直接返回。
         * 注意：转换路径，不代表路径存在
         *
         * @param context Context
         * @param appConfig AppConfig
         * @param finFilePath finfile路径，如：finfile://usr/test.txt
         * @return 磁盘路径
         */
        @JvmStatic
        fun convertFinFilePath(
            context: Context,
            appConfig: AppConfig,
            finFilePath: String,
        ): String = convertFinFilePath(
            context,
            appConfig.finAppletStoreName,
            appConfig.frameworkVersion,
            appConfig.appId,
            finFilePath,
            false,
        )!!

        /**
         * 将 [finFilePath] 转换成磁盘路径，如果 [finFilePath] 不是 finfile 路径，严格模式返回 null，否则直接返回。
         * 注意：转换路径，不代表路径存在
         *
         * @param context Context
         * @param finFilePath finfile路径，如：finfile://usr/test.txt
         * @param strict true-严格模式，必须磁盘上真实存在, false-普通模式，不要求磁盘上存在
         * @return 磁盘路径
         */
        @JvmStatic
        fun convertFinFilePath(
            context: Context,
            appConfig: AppConfig,
            finFilePath: String,
            strict: Boolean = false,
        ): String? = convertFinFilePath(
            context,
            appConfig.finAppletStoreName,
            appConfig.frameworkVersion,
            appConfig.appId,
            finFilePath,
            strict,
        )

        private fun extractFinFileRelativePath(input: String): String? {
            val prefixes = listOf("usr/", "temp/", "store/")

            // 提取 finfile://..
            var result = input.substringAfter("finfile://", "")

            // 遍历前缀列表，尝试匹配并移除前缀
            for (prefix in prefixes) {
                if (result.startsWith(prefix)) {
                    result = result.substringAfter(prefix)
                    break
                }
            }

            return result.ifEmpty { null }
        }

        /**
         * 将 [finFilePath] 转换成磁盘路径，如果 [finFilePath] 不是 finfile 路径，严格模式返回 null，否则直接返回。
         * 注意：转换路径，不代表路径存在
         *
         * @param context Context
         * @param finAppletStoreName 小程序 store 名字
         * @param frameworkVersion 框架版本号
         * @param appId 小程序Id
         * @param finFilePath finfile路径，如：finfile://usr/test.txt
         * @param strict true-严格模式，必须磁盘上真实存在, false-普通模式，不要求磁盘上存在
         * @return 磁盘路径
         */
        @JvmStatic
        fun convertFinFilePath(
            context: Context,
            finAppletStoreName: String,
            frameworkVersion: String,
            appId: String,
            finFilePath: String,
            strict: Boolean = false,
        ): String? {
            // Lazy delegates mean only the provider that a branch actually uses gets constructed.
            val usrDirProvider by lazy {
                AppletUsrDirProvider(context, finAppletStoreName, frameworkVersion, appId)
            }
            val tempDirProvider by lazy {
                AppletTempDirProvider(context, finAppletStoreName, frameworkVersion, appId)
            }
            val storeDirProvider by lazy {
                AppletStoreDirProvider(context, finAppletStoreName, frameworkVersion, appId)
            }

            // Input that is not a finfile URI, such as an absolute path, passes through unchanged
            // unless strict is set.
            if (!finFilePath.startsWith("finfile://")) {
                return if (strict) {
                    null
                } else {
                    finFilePath
                }
            }

            when (finFilePath) {
                "finfile://usr/",
                "finfile://usr" -> return usrDirProvider.getDirForWrite().absolutePath

                "finfile://temp/",
                "finfile://temp" -> return tempDirProvider.getDirForWrite().absolutePath

                "finfile://store/",
                "finfile://store" -> return storeDirProvider.getDirForWrite().absolutePath
            }

            val relativePath = extractFinFileRelativePath(finFilePath)
            if (relativePath != null) {
                if (finFilePath.startsWith("finfile://usr/")) {
                    return if (strict) {
                        val existsFile = usrDirProvider.getExistsFileCompat(relativePath)
                        existsFile?.absolutePath
                    } else {
                        // Non-strict mode can throw IllegalArgumentException from getFileCompat
                        // when a name like "../x" resolves outside the write directory.
                        usrDirProvider.getFileCompat(relativePath).absolutePath
                    }
                } else if (finFilePath.startsWith("finfile://temp/")
                    || relativePath.startsWith("tmp_")) {
                    return if (strict) {
                        val existsFile = tempDirProvider.getExistsFileCompat(relativePath)
                        existsFile?.absolutePath
                    } else {
                        tempDirProvider.getFileCompat(relativePath).absolutePath
                    }
                } else if (finFilePath.startsWith("finfile://store/")
                    || relativePath.startsWith("store_")) {
                    return if (strict) {
                        val existsFile = storeDirProvider.getExistsFileCompat(relativePath)
                        existsFile?.absolutePath
                    } else {
                        storeDirProvider.getFileCompat(relativePath).absolutePath
                    }
                }
            }

            return finFilePath
        }

    }

    /**
     * 获取存在的 finfile 磁盘路径，包括历史的目录
     *
     * @param fileName 文件名
     *
     * @return 如果在文件不存在，返回 null
     */
    fun getExistsFileCompat(fileName: String): File? {
        // The first read directory holding the name wins, so the list order sets lookup priority.
        for (dir in getDirsForRead()) {
            val file = File(dir, fileName)
            if (isInDir(dir, file) && file.exists()) {
                return file
            }
        }

        return null
    }

    /**
     * 获取存在的 finfile 磁盘路径，包括历史的目录
     *
     * @param fileName 文件名
     *
     * @return 如果在文件不存在，返回写入路径
     */
    fun getFileCompat(fileName: String): File {
        // getDirForWrite creates only the directory; the returned file itself is not created.
        return getExistsFileCompat(fileName) ?: run {
            val dir = getDirForWrite()
            val file = File(dir, fileName)
            require(isInDir(dir, file)) { "Invalid file path: $fileName" }
            file
        }
    }

    private fun isInDir(dir: File, file: File): Boolean {
        val base = dir.canonicalFile.path
        val target = file.canonicalFile.path
        // Canonical paths resolve ".." first. Appending the separator rejects siblings that share
        // a prefix: base "/d/usr" accepts "/d/usr/a" but not "/d/usr2/a". trimEnd stops a base
        // that already ends in a separator from doubling it.
        return target == base || target.startsWith(base.trimEnd(File.separatorChar) + File.separator)
    }

    protected abstract fun getDirsForRead(): List<File>

    abstract fun getDirForWrite(): File

    /**
     * 获取用户目录名：有 userId 时为其 MD5，否则为 productIdentification，都为空时为 finapplet
     */
    protected fun getUserDir(): String? {
        var userId: String? = null
        var pi: String? = null
        // In the main process, a null FinAppClient.finAppConfig leaves both values null; other
        // processes read FinAppEnv.finAppConfig instead.
        if (ProcessUtils.isMainProcess(context)) {
            FinAppClient.finAppConfig?.let {
                userId = it.userId
                pi = it.productIdentification
            }
        } else {
            userId = FinAppEnv.finAppConfig.userId
            pi = FinAppEnv.finAppConfig.productIdentification
        }
        // A non-empty userId always wins, passed through MD5Utils.getMD5String. Otherwise, userId
        // "" with productIdentification "p1" gives "p1", and both empty gives "finapplet".
        return if (userId.isNullOrEmpty()) {
            if (pi.isNullOrEmpty()) {
                "finapplet"
            } else {
                pi
            }
        } else {
            MD5Utils.getMD5String(userId)
        }
    }
}
