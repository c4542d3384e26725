/*
 * Handles the host's answer to a request for a subpackage file. A verified file is copied over
 * archiveFile and loaded through loadSubpackage. A failed check, a null file and a host error all
 * follow one retry rule: if the factory allows retries and this package's count is below 3, the
 * count is raised and the file is requested again; otherwise the error is reported. The package's
 * count is cleared both after loading and after the final failure.
 */
package com.syvonix.lib.applet.packages

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.ext.isFalse
import com.syvonix.lib.applet.modules.log.logOfflinePackage
import com.syvonix.lib.applet.modules.offline_package.AbsOfflinePackageFactory
import java.io.File

internal class OfflinePackageFileCallback(
    private val factory: AbsOfflinePackageFactory,
    private val fetcher: PackageFileFetcher,
    private val archiveFile: File
) : FinCallback<File> {

    override fun onSuccess(file: File?) {
        file?.let {
            val result = factory.verifyPackageFile(fetcher.pkg, it)
            if (!result.isVerified().isFalse()) {
                logOfflinePackage("从宿主应用获取分包文件成功，开始解压并加载")
                // Overwrites any existing archive so that loading reads the host's copy.
                it.copyTo(archiveFile, true)
                fetcher.packageManager.loadSubpackage(fetcher.pkg, archiveFile, fetcher.callback)
                factory.removePackageRetryCount(fetcher.pkg)
            } else {
                logOfflinePackage("从宿主应用获取的分包文件验证失败")
                // With retries allowed, counts 0, 1 and 2 each lead to one more request, and a
                // count of 3 reports the verification error.
                if (factory.retryIfError() && factory.getPackageRetryCount(fetcher.pkg) < 3) {
                    factory.recordPackageRetryCount(fetcher.pkg)
                    fetcher.fetchPackageFile(archiveFile)
                } else {
                    fetcher.reportError.reportDownloadError(result.code, result.message)
                    factory.removePackageRetryCount(fetcher.pkg)
                }
            }
        } ?: run {
            logOfflinePackage("从宿主应用获取的分包文件为null")
            if (factory.retryIfError() && factory.getPackageRetryCount(fetcher.pkg) < 3) {
                factory.recordPackageRetryCount(fetcher.pkg)
                fetcher.fetchPackageFile(archiveFile)
            } else {
                // A null file gets its own fixed code and the localized host-returned-null text,
                // since there is no verification result to report.
                fetcher.reportError.reportDownloadError(
                    13019,
                    fetcher.packageManager.context.getString(R.string.fin_applet_error_code_get_subpackage_from_host_null)
                )
                factory.removePackageRetryCount(fetcher.pkg)
            }
        }
    }

    override fun onError(code: Int, error: String?) {
        logOfflinePackage("宿主应用执行error回调：$error")
        if (factory.retryIfError() && factory.getPackageRetryCount(fetcher.pkg) < 3) {
            factory.recordPackageRetryCount(fetcher.pkg)
            fetcher.fetchPackageFile(archiveFile)
        } else {
            fetcher.reportError.reportDownloadError(code, error)
            factory.removePackageRetryCount(fetcher.pkg)
        }
    }

    /**
     * Host progress updates are ignored.
     */
    override fun onProgress(status: Int, info: String?) {
    }

}
