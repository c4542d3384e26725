/*
 * Prepares the TBS/X5 browser core through QbSdk and reports the outcome to InitCallback listeners
 * kept in a list shared by all instances. init queues the caller's callback, and only the first
 * caller of a round does the work; every later event goes through a CallbackDispatcher, which
 * notifies all queued listeners and closes the round on the final view-init result. The core is
 * either already installed, fetched by QbSdk's own download, or fetched from a configured URL with
 * OkHttp, cached with its ETag and installed locally. Both download routes confirm success by
 * polling the installed TBS version once a second.
 */
package com.syvonix.lib.applet.download.cache

import android.content.Context
import android.os.Build
import com.syvonix.lib.applet.client.FinAppConfig
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.AppUtils
import com.syvonix.lib.applet.utils.IoUtils
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.TbsListener
import com.tencent.smtt.utils.TbsLog
import com.tencent.smtt.utils.TbsLogClient
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArrayList

class TbsManager(private val context: Context) {

    /**
     * Events may arrive on OkHttp callback threads, the polling timer thread or the runAsync
     * worker, not only on the caller's thread; onDisabled or onViewInitFinished marks the end of a
     * round.
     */
    interface InitCallback {
        fun onDisabled()

        fun onDownloadProgress(progress: Int)

        fun onDownloadFinish(success: Boolean)

        fun onInstallFinish()

        fun onViewInitFinished(success: Boolean)
    }

    /**
     * Created only when the local-core path first needs it.
     */
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient()
    }

    fun init(finAppConfig: FinAppConfig, callback: InitCallback? = null) {
        // A disabled config answers only the caller's own callback; it is not queued and the
        // shared initializing flag is left untouched.
        if (finAppConfig.isDisableTbs) {
            FLog.d("Tbs", "Tbs is disabled")
            callback?.onDisabled()
            return
        }

        // Uses the same lock as CallbackDispatcher, so a second caller arriving mid-round is only
        // queued and is answered by the first round's dispatcher.
        synchronized(TbsManager) {
            if (callback != null) callbacks.add(callback)
            if (initializing) {
                FLog.d("Tbs", "Tbs is initializing")
                return
            } else {
                initializing = true
            }
        }

        // The dispatcher holds no state and rereads the shared list at each event, so callbacks
        // queued later in the round are still notified.
        val dispatcher = CallbackDispatcher()

        QbSdk.disableSensitiveApi();

        TbsLog.setTbsLogClient(TbsLogClient(context))

        val tbsVersion = QbSdk.getTbsVersion(context)
        FLog.d("Tbs", "tbsVersion: $tbsVersion")
        // A positive version means a core is already installed, so the round ends at once with
        // success.
        if (tbsVersion > 0) {
            dispatcher.onViewInitFinished(true)
            return
        }

        // Use the local TBS core when configured
        if (finAppConfig.isUseLocalTbsCore) {
            initLocalTbsCore(finAppConfig, dispatcher)
            return
        }

        val canLoadX5 = QbSdk.canLoadX5(context)
        FLog.d("Tbs", "Tbs canLoadX5: $canLoadX5")
        if (!canLoadX5) {
            // QbSdk.reset is called only when loading is reported impossible; the second canLoadX5
            // result is only logged and does not change the flow.
            QbSdk.reset(context)
            FLog.d("Tbs", "Tbs reset canLoadX5: ${QbSdk.canLoadX5(context)}")
        }
        QbSdk.setDownloadWithoutWifi(true)
        QbSdk.setTbsListener(object : TbsListener {
            override fun onDownloadFinish(code: Int) {
                FLog.d("Tbs", "Tbs onDownloadFinish : $code")
                // Only code 100 counts as a successful download, and only install code 200 is
                // forwarded; other install codes are dropped.
                dispatcher.onDownloadFinish(code == 100)
            }

            override fun onDownloadProgress(progress: Int) {
                FLog.d("Tbs", "Tbs onDownloadProgress : $progress")
                dispatcher.onDownloadProgress(progress)
            }

            override fun onInstallFinish(code: Int) {
                FLog.d("Tbs", "Tbs onInstallFinish : $code")
                if (code == 200) dispatcher.onInstallFinish()
            }
        })
        QbSdk.initX5Environment(context, object : QbSdk.PreInitCallback {
            override fun onCoreInitFinished() {
                FLog.d("Tbs", "onCoreInitFinished")
            }

            override fun onViewInitFinished(isX5Core: Boolean) {
                FLog.d("Tbs", "onViewInitFinished isX5Core: $isX5Core")
                if (isX5Core) {
                    dispatcher.onViewInitFinished(true)
                } else {
                    // A non-X5 result does not end the round; polling then waits up to 60 ticks
                    // for a core version to appear.
                    pollTbsInstall(dispatcher, false)
                }
            }
        })
    }

    private fun initLocalTbsCore(config: FinAppConfig, callback: InitCallback?) {
        FLog.d("Tbs", "initLocalTbsCore")

        // The base URL is concatenated directly, so it must end with its own separator; with
        // Build.CPU_ABI "arm64-v8a" the name arm64-v8a_release.tbs is appended, and any other
        // primary ABI gets armeabi_release.tbs.
        val url = "${config.tbsCoreUrl}${if (Build.CPU_ABI == "arm64-v8a") "arm64-v8a_release.tbs" else "armeabi_release.tbs"}"
        val dir = AppUtils.getTbsCoreDir(context)
        val apk = File(dir, "tbs_core_release.apk")
        val cacheFile = AppUtils.getTbsCoreDownloadInfoCacheFile(context)

        // Installs from a copy, so tbs_core_release.apk stays in place for the reuse check on the
        // next run.
        fun installCopiedApk() {
            FLog.d("Tbs", "initLocalTbsCore install")
            val installFile = File(dir, "tbs_core_install.apk")
            try {
                installFile.delete()
                apk.copyTo(installFile, overwrite = true)
                installLocalTbsCore(installFile, callback)
            } catch (e: Exception) {
                e.printStackTrace()
                // A failed copy ends the round with failure through the dispatcher.
                callback?.onViewInitFinished(false)
            }
        }

        fun downloadTbsCore() {
            FLog.d("Tbs", "initLocalTbsCore download")
            // Removing the apk and its cache record first means a failed download cannot leave a
            // pair that the reuse check would accept.
            apk.delete()
            cacheFile.delete()

            val tempFile = File(dir, "tbs_core_release.apk.tmp")
            // Failure here is only logged, because onResponse creates the file again if it is
            // still missing.
            if (!tempFile.exists() || !tempFile.isFile) {
                try {
                    FLog.d("Tbs", "initLocalTbsCore download tempFile isSuccess:${tempFile.createNewFile()} exists:${tempFile.exists()}")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // enqueue returns at once; the outcome arrives on an OkHttp thread.
            okHttpClient.newCall(Request.Builder().url(url).build()).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    FLog.e("Tbs", "initLocalTbsCore download failed: ${e.message}")
                    tempFile.delete()
                    callback?.onDownloadFinish(false)
                    callback?.onViewInitFinished(false)
                }

                override fun onResponse(call: Call, response: Response) {
                    val code = response.code()
                    FLog.d("Tbs", "initLocalTbsCore download code: $code")
                    // Any status other than 200 reports a failed download and then a failed view
                    // init, which ends the round.
                    if (code != 200) {
                        response.close()
                        tempFile.delete()
                        callback?.onDownloadFinish(false)
                        callback?.onViewInitFinished(false)
                        return
                    }
                    var inStream: InputStream? = null
                    var outStream: BufferedOutputStream? = null
                    try {
                        // A missing body throws here and lands in the catch, which removes the
                        // temp file, the apk and the cache record.
                        val body = response.body()!!
                        val totalLength = body.contentLength()
                        inStream = body.byteStream()
                        val exists = tempFile.exists()
                        FLog.d("Tbs", "initLocalTbsCore download tempFile exists = $exists")
                        if (!exists) {
                            val parent = tempFile.parentFile
                            parent?.mkdirs()
                            tempFile.createNewFile()
                            FLog.d("Tbs", "initLocalTbsCore download tempFile exists = ${tempFile.exists()}")
                        }

                        outStream = BufferedOutputStream(FileOutputStream(tempFile))
                        val bytes = ByteArray(8 * 1024)
                        var len = 0
                        var total = 0
                        var lastProgress = -1
                        while (inStream.read(bytes).also { len = it } != -1) {
                            outStream.write(bytes, 0, len)
                            total += len
                            // With a length of 8192 bytes and 4096 read, progress is 50; when the
                            // length is unknown (zero or -1), progress stays at -1 and no progress
                            // events are sent.
                            val progress = if (totalLength > 0) (total.toFloat() / totalLength * 100).toInt() else lastProgress
                            if (progress != lastProgress) {
                                FLog.d("Tbs", "initLocalTbsCore Tbs onDownloadProgress : $progress")
                                callback?.onDownloadProgress(progress)
                                lastProgress = progress
                            }
                        }
                        outStream.flush()
                        // The file reaches the apk path only after the whole body has been read.
                        tempFile.renameTo(apk)
                        callback?.onDownloadFinish(true)

                        // Remember the ETag so an unchanged core is not downloaded again
                        val eTag = response.header("Etag")
                        FLog.d("Tbs", "initLocalTbsCore download eTag: $eTag")
                        val cache = TbsCoreDownloadInfoCache(url, eTag)
                        if (cacheFile.exists()) {
                            if (!cacheFile.isFile) {
                                cacheFile.createNewFile()
                            }
                        } else {
                            cacheFile.createNewFile()
                        }
                        // The record pairs the URL with the ETag; a changed ABI or base URL then
                        // fails the url match at the reuse check.
                        cacheFile.writeText(gSon.toJson(cache))
                        FLog.d("Tbs", "initLocalTbsCore download success")

                        // The copy runs on this OkHttp thread; installation itself moves to
                        // runAsync.
                        installCopiedApk()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        tempFile.delete()
                        apk.delete()
                        cacheFile.delete()
                        callback?.onDownloadFinish(false)
                        callback?.onViewInitFinished(false)
                    } finally {
                        IoUtils.closeQuietly(inStream, outStream)
                    }
                }
            })
        }

        // Installs the cached core when the remote ETag is unchanged, otherwise downloads it again
        fun checkRemoteEtag(cache: TbsCoreDownloadInfoCache) {
            FLog.d("Tbs", "initLocalTbsCore checkDownload")
            // A HEAD request fetches only headers to compare ETags without downloading the body.
            okHttpClient.newCall(Request.Builder().url(url).method("HEAD", null).build()).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    FLog.e("Tbs", "initLocalTbsCore checkDownload failed: ${e.message}")
                    // A network failure falls back to the cached apk rather than failing the
                    // round.
                    installCopiedApk()
                }

                override fun onResponse(call: Call, response: Response) {
                    val code = response.code()
                    FLog.d("Tbs", "initLocalTbsCore checkDownload code: $code")
                    if (code == 200) {
                        val eTag = response.header("Etag")
                        FLog.d("Tbs", "initLocalTbsCore checkDownload eTag: $eTag")
                        // A missing header never equals the stored nonblank ETag, so it leads to a
                        // fresh download.
                        if (eTag == cache.eTag) {
                            installCopiedApk()
                        } else {
                            downloadTbsCore()
                        }
                    } else {
                        installCopiedApk()
                    }
                }
            })
        }

        // Reuse needs a nonempty apk and an existing cache record; otherwise the code below
        // downloads anew.
        if (apk.exists() && apk.length() > 0 && cacheFile != null && cacheFile.exists()) {
            val cacheInfo = cacheFile.readText()
            if (cacheInfo.isNotBlank()) {
                val cache = try {
                    gSon.fromJson(cacheInfo, TbsCoreDownloadInfoCache::class.java)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
                FLog.d("Tbs", "initLocalTbsCore cache: $cache")
                // An unreadable record, a different URL or a blank ETag all fall through to a
                // fresh download.
                if (cache != null && cache.url == url && cache.eTag.isNullOrBlank().not()) {
                    checkRemoteEtag(cache)
                    return
                }
            }
        }

        downloadTbsCore()
    }

    private fun installLocalTbsCore(file: File, callback: InitCallback?) {
        FLog.d("Tbs", "installLocalTbsCore start")
        // Install and initialization run on a worker thread; the result is not taken from the
        // PreInitCallback, which only logs, but from the version poll.
        runAsync {
            try {
                // The flag value 1 is passed to QbSdk unchanged.
                QbSdk.installLocalTbsCore(context, 1, file.absolutePath)
                QbSdk.initX5Environment(context, object : QbSdk.PreInitCallback {
                    override fun onCoreInitFinished() {
                        FLog.d("Tbs", "installLocalTbsCore onCoreInitFinished")
                    }

                    override fun onViewInitFinished(p0: Boolean) {
                        FLog.d("Tbs", "installLocalTbsCore onViewInitFinished p0: $p0")
                    }
                })
                pollTbsInstall(callback, true)
            } catch (e: Exception) {
                FLog.d("Tbs", "installLocalTbsCore\uff1a${e.message}")
                // Any exception during install or initialization ends the round with failure.
                callback?.onViewInitFinished(false)
            }
        }
    }

    // Checks the installed TBS version once a second, giving up after 60 attempts
    private fun pollTbsInstall(callback: InitCallback?, isLocalTbsCore: Boolean) {
        try {
            // The first tick runs immediately and then every 1000 ms, so the 60th and last check
            // comes about 59 seconds after start.
            val timer = Timer()
            var count = 0
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // count is touched only by this timer's single thread.
                    count++
                    val version = QbSdk.getTbsVersion(context)
                    FLog.d("Tbs", "isLocalTbsCore=${isLocalTbsCore}  pollCheckTbsInstall version: $version")
                    if (version > 0) {
                        FLog.d("Tbs", "isLocalTbsCore=${isLocalTbsCore} pollCheckTbsInstall success")
                        callback?.onViewInitFinished(true)
                        // Cancelling the timer stops further ticks and ends its thread, so each
                        // poll reports exactly one result.
                        timer.cancel()
                    } else if (count >= 60) {
                        callback?.onViewInitFinished(false)
                        timer.cancel()
                    }
                }
            }, 0, 1000L)
        } catch (e: Exception) {
            FLog.d("Tbs", "isLocalTbsCore=${isLocalTbsCore} pollCheckTbsInstall\uff1a${e.message}")
            callback?.onViewInitFinished(false)
        }
    }

    companion object {

        /**
         * Read and written only while holding the lock on the companion; init sets it and only
         * setInitializing clears it.
         */
        private var initializing = false

        internal fun setInitializing(value: Boolean) {
            initializing = value
        }

        /**
         * Shared by every TbsManager instance; the copy-on-write list lets the dispatcher take
         * snapshots while init keeps adding callbacks.
         */
        internal val callbacks by lazy { CopyOnWriteArrayList<InitCallback>() }

    }

}
