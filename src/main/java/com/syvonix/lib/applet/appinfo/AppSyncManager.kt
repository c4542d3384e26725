/*
 * Brings an applet's unpacked files into line with the host's app info, doing the work inside
 * runAsync and reporting through a FinSimpleCallback. syncApp reads the app info and asks
 * isUpdateNeeded whether the record saved by the last sync still matches. It then either finishes
 * at once or prepares the files: with subpackages enabled it only clears the old unzip directory,
 * otherwise it extracts the applet zip with one of two decompressors. After success, saveAppInfo
 * writes a fresh record, and that record is what the next isUpdateNeeded call compares against.
 */
package com.syvonix.lib.applet.appinfo

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.FinAppUnzippedInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.ext.isFinishingOrDestroyed
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.ext.replaceAppletText
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.ftpkg.AppletCacheStore
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.JarClient
import com.syvonix.lib.applet.utils.AppUtils
import com.syvonix.lib.applet.utils.UnzipCallback
import java.io.File
import java.io.IOException

class AppSyncManager {
    /**
     * Each outcome ends in one call to the local callback wrapper. Progress events (103 before
     * extraction, 104 with the zip size after) go straight to the caller's callback from inside
     * runAsync.
     */
    fun syncApp(host: Host, callback: FinSimpleCallback<Any>) {
        val activity = host.activity
        // Posts the result to the UI thread so the caller's callback runs there.
        fun callback(isSuccess: Boolean, errorType: Int?, errorMessage: String?) {
            activity.runOnUiThread {
                // When the activity is finishing or destroyed the result is dropped, so the caller
                // gets neither onSuccess nor onError.
                if (activity.isFinishingOrDestroyed()) return@runOnUiThread
                if (isSuccess) {
                    callback.onSuccess(null)
                } else if (errorType != null && errorMessage != null) {
                    callback.onError(errorType, errorMessage)
                } else {
                    // Used when either the code or the message is null, so a failure always
                    // reaches the caller as onError.
                    callback.onError(-1, "")
                }
            }
        }

        runAsync {
            val finAppInfo = host.finAppInfo
            // Missing fields become "". isUpdateNeeded therefore compares empty strings, and an
            // empty sha256 on both sides counts as a mismatch there.
            val appId = finAppInfo.appId ?: ""
            val appType = finAppInfo.appType ?: ""
            val appVersion = finAppInfo.appVersion ?: ""
            val appMd5 = finAppInfo.md5 ?: ""
            val appFtpkgSha256 = finAppInfo.ftpkgSha256 ?: ""
            var appPath: String? = finAppInfo.appPath
            val finAppStoreName = finAppInfo.finStoreConfig.storeName
            val isLocal = finAppInfo.isLocalAssetsApplet
            val frameworkVersion = finAppInfo.frameworkVersion
            val packages = finAppInfo.packages
            val dirLocation = host.appletRuntime()
            val filesDir = dirLocation.packageManager
            // The directory depends only on store name, framework version and app id, not on the
            // applet version, so each new version is unpacked into the same place.
            val appRoot = AppUtils.getFrameworkAppletDir(activity, finAppStoreName, frameworkVersion, appId)
            val unzipPath = appRoot.absolutePath
            // 启用子包方案
            if (filesDir.isSubpackagesEnabled()) {
                // Subpackage loading needs a package list; a null or empty one fails with error
                // 13017.
                if (packages == null || packages.isEmpty()) {
                    callback(false, 13017, activity.getString(R.string.fin_applet_package_json_null).replaceAppletText())
                    return@runAsync
                }

                if (isLocal) {
                    // Applets bundled in assets skip the version check and pass the package list
                    // to loadPackages with the same result wrapper.
                    filesDir.loadPackages(packages, ::callback)
                    return@runAsync
                }

                val needUpdate = isUpdateNeeded(
                    activity, appId, appType, appVersion, appMd5,
                    appFtpkgSha256, finAppStoreName, frameworkVersion, true
                )
                // The record is saved with isSubpackagesLoad true, so a later switch to whole-zip
                // loading (false) no longer matches and forces a fresh extraction.
                if (needUpdate) {
                    FileUtils.deleteFileOrDirectory(unzipPath)
                    saveAppInfo(activity, appId, appType, appVersion, appMd5, appFtpkgSha256, finAppStoreName, frameworkVersion, true)
                    callback(true, null, null)
                } else {
                    callback(true, null, null)
                }
                return@runAsync
            }

            val needUpdate = isUpdateNeeded(
                activity, appId, appType, appVersion, appMd5,
                appFtpkgSha256, finAppStoreName, frameworkVersion, false
            )
            if (!needUpdate) {
                // 不需要下载
                callback(true, null, null)
                return@runAsync
            }

            val zipName = appId + ".zip"
            // A bundled applet's zip is read from assets as "<appId>.zip" and copied into its
            // version directory. An IOException clears appPath, which then fails below with 13015.
            if (isLocal) {
                try {
                    val inputStream = activity.assets.open(zipName)
                    appPath = AppUtils.getAppletVersionDir(activity, finAppStoreName, appId, appType, appVersion, appMd5) + zipName
                    FileUtils.writeToFile(inputStream, appPath)
                } catch (ex: IOException) {
                    ex.printStackTrace()
                    appPath = null
                }
            }

            val zipPath = appPath
            // This also covers remote applets whose app info carries a null or blank path.
            if (zipPath.isNullOrBlank()) {
                callback(false, 13015, activity.getString(R.string.fin_applet_path_null).replaceAppletText())
                return@runAsync
            }

            val originApkFile = filesDir.decompressDir()
            // The flag for this app id picks between the SDK manager's decompressor and
            // JarClient.unzip; both routes first delete the old unzip directory.
            if (AppletCacheStore.isFlagSet(appId)) {
                // 删除旧版本的解压目录
                FileUtils.deleteFileOrDirectory(unzipPath)

                callback.onProgress(103, null)
                // This route extracts the file named by getAppletFileName(appId, true) in the
                // version directory. zipPath is used here only to report its size.
                val zipFilePath = AppUtils.getAppletVersionDir(activity, finAppStoreName, appId, appType, appVersion, appMd5) +
                        FileUtils.getAppletFileName(appId, true)
                val filePath = File(zipFilePath)
                val destPath = originApkFile.absolutePath
                val result = AppletCacheStore.getSdkManager().makeDecompress(filePath.absolutePath, destPath)
                // Only a result of 0 counts as success; any other value is reported as error
                // 13004.
                if (result == 0) {
                    callback.onProgress(104, File(zipPath).length().toString())
                    callback(true, null, null)
                    // The record is written after the success result has been posted, so it
                    // reflects a completed extraction.
                    saveAppInfo(activity, appId, appType, appVersion, appMd5, appFtpkgSha256, finAppStoreName, frameworkVersion, false)
                } else {
                    callback(false, 13004, activity.getString(R.string.fin_applet_unzip_failed))
                }
            } else {
                // Both the unzip directory and the decompressDir output are removed, so files from
                // the other route do not remain.
                FileUtils.deleteFileOrDirectory(unzipPath)
                if (originApkFile.exists()) {
                    FileUtils.deleteFileOrDirectory(originApkFile.absolutePath)
                }
                callback.onProgress(103, null)
                JarClient.unzip(
                    zipPath,
                    unzipPath,
                    MD5Utils.getMD5String("miniprogram" + appId),
                    listener = object : UnzipCallback {
                        override fun onFailure(s: String) {
                            FLog.d("FinAppSyncManager", "onFailure : $s")
                            callback(false, 13004, activity.getString(R.string.fin_applet_unzip_failed))
                        }

                        override fun onSuccess() {
                            FLog.d("FinAppSyncManager", "onSuccess")
                            callback.onProgress(104, File(zipPath).length().toString())
                            callback(true, null, null)
                            saveAppInfo(activity, appId, appType, appVersion, appMd5, appFtpkgSha256, finAppStoreName, frameworkVersion, false)
                        }
                    }
                )
            }
        }
    }

    /**
     * Returns true when no record exists for this store, framework version and app id, or when any
     * compared field differs.
     */
    private fun isUpdateNeeded(context: Context, appId: String, appType: String, appVersion: String,
                               appMd5: String, appFtpkgSha256: String, finAppStoreName: String,
                               frameworkVersion: String, isSubpackagesLoad: Boolean): Boolean {
        val appUnzippedInfo =
            AppUtils.getUnzippedInfo(context, finAppStoreName, frameworkVersion, appId)
                ?: return true

        // Two empty sha256 values are not treated as a match, so the md5 must then match on its
        // own.
        val sha256Matched = if (appUnzippedInfo.appFtpkgSha256.isNullOrEmpty() && appFtpkgSha256.isEmpty()) {
            false
        } else {
            appUnzippedInfo.appFtpkgSha256 == appFtpkgSha256
        }
        // Example: a stored record with version "1.0", type "release", md5 "a", no sha256 and
        // isSubpackagesLoad false, checked against the same values, gives false (no update).
        // Changing only the version to "1.1" gives true.
        val needUpdate = !(appUnzippedInfo.appVersion == appVersion
                && appUnzippedInfo.appType == appType
                && (appUnzippedInfo.appMd5 == appMd5 || sha256Matched)
                && appUnzippedInfo.isSubpackagesLoad == isSubpackagesLoad)
        return needUpdate
    }

    companion object {
        /**
         * Stores the fields that isUpdateNeeded compares. It must be called with the same store
         * name, framework version and app id as that check.
         */
        fun saveAppInfo(context: Context, appId: String, appType: String, appVersion: String,
                        appMd5: String, appFtpkgSha256: String, finAppStoreName: String,
                        frameworkVersion: String, isSubpackagesLoad: Boolean) {
            val appUnzippedInfo =
                FinAppUnzippedInfo(appId, appType, appVersion, appMd5, appFtpkgSha256, isSubpackagesLoad)
            AppUtils.saveUnzippedInfo(
                context, finAppStoreName, frameworkVersion, appId, appUnzippedInfo
            )
        }
    }
}
