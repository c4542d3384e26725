package com.syvonix.lib.applet.utils

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.model.FinAppUnzippedInfo
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.Package
import java.io.File

/**
 * Where applets, frameworks and their archives live on disk. Everything sits under
 * filesDir/finapplet; the applet part of it is laid out per store:
 *
 * ```
 * applets/<store>/applet/<appId>/                        applet dir without framework (usr, temp, store)
 * applets/<store>/app/<fwVer>/<appId>/                   applet unpacked for a framework version
 * applets/<store>/archive/<appId>/<type>/<ver>/<md5>/    downloaded applet archives of one version
 * applets/<store>/framework/<fwVer>/                     unpacked framework
 * applets/<store>/stream/<fwVer>.ftpkg                   stream-loaded (ftpkg) framework
 * applets/<store>/framework_archive/<fwVer>_<seq>.zip    downloaded framework archives (.ftpkg.z for ftpkg)
 * applets/<store>/framework_info.json                    info of the store's current framework
 * ```
 */
object AppUtils {

    /**
     * Suffix of an unpacked ftpkg package file; downloads carry it with ".z" appended.
     */
    const val FILE_SUFFIX = ".ftpkg"

    private const val DIR_NAME = "finapplet"

    private const val UNZIPPED_INFO_FILE_NAME = "unzipped_info.json"

    /**
     * The host app's label.
     */
    fun getAppName(context: Context): String {
        return context.applicationInfo.loadLabel(context.packageManager).toString()
    }

    /**
     * Name of the SDK's directory under filesDir.
     */
    fun getDirName(): String {
        return DIR_NAME
    }

    private fun getRootDir(context: Context): File {
        return File(context.filesDir, DIR_NAME)
    }

    /**
     * Root of every store's applets, frameworks and archives.
     */
    fun getAppletRootDirPath(context: Context): String {
        return File(getRootDir(context), "applets").absolutePath
    }

    private fun getStoreDir(context: Context, storeName: String): File {
        return File(getAppletRootDirPath(context), storeName)
    }

    /**
     * The SDK's temporary directory, in the app's cache directory.
     */
    fun getTempDirPath(context: Context): String {
        return File(context.cacheDir, DIR_NAME).absolutePath
    }

    /**
     * Directory of the downloaded TBS core, created if missing.
     */
    fun getTbsCoreDir(context: Context): File {
        return File(getRootDir(context), "tbs").apply {
            if (!exists()) {
                mkdirs()
            }
        }
    }

    /**
     * The json file that remembers where the TBS core was downloaded from.
     */
    fun getTbsCoreDownloadInfoCacheFile(context: Context): File {
        return File(getTbsCoreDir(context), "tbs_core_download_info.json")
    }

    /**
     * The applet's own directory, kept across applet and framework updates; its user data lives
     * here.
     */
    fun getAppletDirWithoutFramework(context: Context, storeName: String, appId: String): File {
        return File(getStoreDir(context, storeName), "applet/$appId")
    }

    /**
     * The applet unpacked for framework version [frameworkVersion]; it also holds the unzipped
     * info and the package markers.
     */
    fun getFrameworkAppletDir(context: Context, storeName: String, frameworkVersion: String, appId: String): File {
        return File(getStoreDir(context, storeName), "app/$frameworkVersion/$appId")
    }

    /**
     * Directory of all downloaded archives of the applet, one subdirectory per applet type.
     */
    fun getAppArchiveDir(context: Context, storeName: String, appId: String): File {
        return File(getStoreDir(context, storeName), "archive/$appId")
    }

    /**
     * Directory of the downloaded archives of one applet version, ending in "/" so a file name can
     * be appended directly.
     */
    fun getAppletVersionDir(
        context: Context,
        storeName: String,
        appId: String,
        appletType: String,
        version: String,
        md5: String
    ): String {
        return File(getAppArchiveDir(context, storeName, appId), "$appletType/$version/$md5").absolutePath + "/"
    }

    /**
     * Directory of the store's downloaded framework archives, created if missing.
     */
    fun getFrameworkDir(context: Context, storeName: String): File {
        return File(getStoreDir(context, storeName), "framework_archive").apply {
            if (!exists()) {
                mkdirs()
            }
        }
    }

    /**
     * The json file holding the info of the store's current framework.
     */
    fun getFrameworkInfoFile(context: Context, storeName: String): File {
        return File(getStoreDir(context, storeName), "framework_info.json")
    }

    /**
     * The downloaded archive of a framework version: "<version>_<sequence>.zip", or
     * "<version>_<sequence>.ftpkg.z" for an ftpkg framework.
     */
    fun getFrameworkArchiveFile(
        context: Context,
        storeName: String,
        version: String,
        sequence: Int,
        isFtpkg: Boolean
    ): File {
        val suffix = if (isFtpkg) "$FILE_SUFFIX.z" else ".zip"
        return File(getFrameworkDir(context, storeName), "${version}_$sequence$suffix")
    }

    /**
     * The unpacked ftpkg framework that is loaded as a stream; its directory is created if
     * missing.
     */
    fun getStreamLoadFrameworkFile(context: Context, storeName: String, version: String): File {
        val dir = File(getStoreDir(context, storeName), "stream")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return File(dir, "$version$FILE_SUFFIX")
    }

    /**
     * True when the stream-loaded framework of [version] has been unpacked.
     */
    fun hasFtpkgFramework(context: Context, storeName: String, version: String): Boolean {
        return getStreamLoadFrameworkFile(context, storeName, version).length() > 0L
    }

    /**
     * True when framework [version] is usable: unpacked from its zip or unpacked as a stream
     * framework.
     */
    fun isFrameworkExists(context: Context, storeName: String, version: String): Boolean {
        val unzipped = File(getStoreDir(context, storeName), "framework/$version").list()
        return !unzipped.isNullOrEmpty() || hasFtpkgFramework(context, storeName, version)
    }

    /**
     * Name of the empty file that marks [pkg] as unpacked: "<name>.zip.unzipped", or
     * "<name>.ftpkg.unzipped" for an ftpkg package.
     */
    fun getMarkerFileName(pkg: Package, isFtpkg: Boolean): String {
        val type = if (isFtpkg) "ftpkg" else "zip"
        return "${pkg.name}.$type.unzipped"
    }

    fun isPackageUnzipped(context: Context, finAppInfo: FinAppInfo, pack: Package): Boolean {
        return getPackageMarker(context, finAppInfo, pack, false).exists()
    }

    fun isFtpkgPackageExists(context: Context, finAppInfo: FinAppInfo, pack: Package): Boolean {
        return getPackageMarker(context, finAppInfo, pack, true).exists()
    }

    private fun getPackageMarker(context: Context, finAppInfo: FinAppInfo, pack: Package, isFtpkg: Boolean): File {
        val appletDir = getFrameworkAppletDir(
            context,
            finAppInfo.finStoreConfig.storeName,
            finAppInfo.frameworkVersion,
            finAppInfo.appId
        )
        return File(appletDir, getMarkerFileName(pack, isFtpkg))
    }

    /**
     * What was last unpacked for the applet under this framework version, or null when nothing
     * was or the record cannot be read.
     */
    fun getUnzippedInfo(
        context: Context,
        storeName: String,
        frameworkVersion: String,
        appId: String
    ): FinAppUnzippedInfo? {
        val file = File(getFrameworkAppletDir(context, storeName, frameworkVersion, appId), UNZIPPED_INFO_FILE_NAME)
        if (!file.isFile) {
            return null
        }
        return try {
            gSon.fromJson(file.readText(), FinAppUnzippedInfo::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun saveUnzippedInfo(
        context: Context,
        storeName: String,
        frameworkVersion: String,
        appId: String,
        unzippedInfo: FinAppUnzippedInfo
    ) {
        val dir = getFrameworkAppletDir(context, storeName, frameworkVersion, appId)
        try {
            if (!dir.exists()) {
                dir.mkdirs()
            }
            File(dir, UNZIPPED_INFO_FILE_NAME).writeText(gSon.toJson(unzippedInfo))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
