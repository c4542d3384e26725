package com.syvonix.lib.applet.modules.offline_package

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.utils.FileUtils
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * The host app's source of subpackage files: it hands the SDK the file of a package instead of a
 * download. The file is checked against the package's digest; a failed check or an error may be
 * retried (up to three times per package, counted here).
 */
abstract class AbsOfflinePackageFactory {

    private val retryCounts = ConcurrentHashMap<String, Int>()

    /** Gives the file of [pack] of the applet [appInfo] to [callback]. */
    abstract fun getPackageFile(context: Context, appInfo: FinAppInfo, pack: Package, callback: FinCallback<File>)

    /** Whether a failed or unverified file is asked for again. */
    open fun retryIfError(): Boolean = true

    /**
     * Checks [file] against [pack]'s digest: SHA-256 for an ftpkg package, else MD5; a package
     * without a digest passes.
     */
    open fun verifyPackageFile(pack: Package, file: File): VerifyResult {
        val isFtpkg = !pack.ftpkgUrl.isNullOrEmpty()
        val expected = if (isFtpkg) pack.ftpkgSha256 else pack.fileMd5
        if (expected.isNullOrEmpty()) {
            return VerifyResult(true, 0, null)
        }
        val actual = if (isFtpkg) FileUtils.getFileSha256(file) else FileUtils.getFileMd5(file)
        return if (expected.equals(actual, ignoreCase = true)) {
            VerifyResult(true, 0, null)
        } else {
            VerifyResult(false, 12019, "package file check failed: ${pack.name}")
        }
    }

    fun getPackageRetryCount(pack: Package): Int = retryCounts[key(pack)] ?: 0

    fun recordPackageRetryCount(pack: Package) {
        retryCounts[key(pack)] = getPackageRetryCount(pack) + 1
    }

    fun removePackageRetryCount(pack: Package) {
        retryCounts.remove(key(pack))
    }

    private fun key(pack: Package): String = "${pack.name}_${pack.fileMd5}_${pack.ftpkgSha256}"

    /** The outcome of [verifyPackageFile]: verified or not, with the error code and message. */
    class VerifyResult(private val verified: Boolean?, val code: Int, val message: String?) {
        fun isVerified(): Boolean? = verified
    }
}
