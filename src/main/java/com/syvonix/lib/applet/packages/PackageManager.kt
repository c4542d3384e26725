package com.syvonix.lib.applet.packages

import android.app.Activity
import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.appinfo.PackageDownloader
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.ftpkg.AppletCacheStore
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.ext.WeakHolder
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.offline_package.AbsOfflinePackageFactory
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.utils.AppUtils
import com.syvonix.lib.applet.utils.JarClient
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.UnzipCallback
import java.io.File
import java.lang.ref.WeakReference
import java.util.Collections
import kotlin.jvm.internal.Ref

/**
 * The packages of the running applet: where they lie on disk, which are loaded, and getting a
 * subpackage on demand (from the host's offline factory or the store, then unpacked into the
 * applet's directory). Scripts of a loaded package are remembered so each is injected once.
 */
class PackageManager(private val activity: Activity, private val host: Host) {

    val context: Context
        get() = activity

    val appInfo: FinAppInfo
        get() = host.finAppInfo

    /** The host app's source of package files; when set, subpackages are asked of it first. */
    var offlinePackageFactory: AbsOfflinePackageFactory? = null

    /** Where bridge events of the package layer go. */
    val sdkManager: Host
        get() = host

    /** Names of the packages whose scripts have been collected. */
    val loadedNames: MutableSet<String> = Collections.synchronizedSet(LoadedNameSetSupplier())

    private val failedNames: MutableSet<String> = Collections.synchronizedSet(FailedNameSetSupplier())

    private val pendingNames: MutableSet<String> = Collections.synchronizedSet(PendingNameSetSupplier())

    private val loadedFiles: MutableSet<String> = Collections.synchronizedSet(HashSet())

    private var hasPackages = false

    private var hasFtpkg = false

    private val packageDownloader by lazy {
        PackageDownloader(activity.application, host.finAppConfig, appInfo.finStoreConfig)
    }

    private val packages: List<Package>
        get() = appInfo.packages.orEmpty().filterNotNull()

    fun setHasPackages(hasPackages: Boolean) {
        this.hasPackages = hasPackages
    }

    fun setHasFtpkg(hasFtpkg: Boolean) {
        this.hasFtpkg = hasFtpkg
    }

    /** True when the applet comes split into packages (loaded page by page). */
    fun isSubpackagesEnabled(): Boolean = hasPackages

    /** The JS engine the applet asks for: its "jsEngine" entry in the store's extra data. */
    fun jsEngineConfig(): Any? = appInfo.extraData?.get("jsEngine")

    /** The directory the applet's packages are unpacked into. */
    fun getRootDir(): File = AppUtils.getFrameworkAppletDir(
        context,
        appInfo.finStoreConfig.storeName,
        appInfo.frameworkVersion,
        appInfo.appId
    )

    /** Where an ftpkg applet is decompressed to. */
    fun decompressDir(): File = File(getRootDir(), "${appInfo.appId}${AppUtils.FILE_SUFFIX}")

    /** The decompressed ftpkg file of package [name]. */
    fun getCachedFile(name: String?): File = File(getRootDir(), "$name${AppUtils.FILE_SUFFIX}")

    /** The downloaded archive of [pack]: "<name>.ftpkg.z" or "<name>.zip" in the version's dir. */
    fun getPackageFile(pack: Package, finAppInfo: FinAppInfo): File {
        val dir = AppUtils.getAppletVersionDir(
            context,
            finAppInfo.finStoreConfig.storeName,
            finAppInfo.appId,
            finAppInfo.appType,
            finAppInfo.appVersion,
            finAppInfo.md5.orEmpty()
        )
        val suffix = if (pack.ftpkgUrl.isNullOrEmpty()) ".zip" else "${AppUtils.FILE_SUFFIX}.z"
        return File(dir, "${pack.name}$suffix")
    }

    fun exists(fileName: String?): Boolean = fileName != null && loadedFiles.contains(fileName)

    fun markLoaded(fileName: String) {
        loadedFiles.add(fileName)
    }

    fun saveFileList(files: List<String>?) {
        files?.let { loadedFiles.addAll(it) }
    }

    /** The package named [name], else the package holding page [name]. */
    fun findPackage(name: String): Package? {
        val page = name.substringBefore("?").removePrefix("/").removeSuffix(".html")
        return packages.find { it.name == name }
            ?: packages.find { pack -> pack.pages?.any { it?.removePrefix("/") == page } == true }
    }

    /** The main package: the one at the applet's root. */
    fun getDefaultPackage(): Package? =
        packages.find { it.name == MAIN_PACKAGE_NAME } ?: packages.find { it.root == "." }

    /**
     * The packages page [name] needs, made ready on disk: its own package and, unless that one is
     * independent, the main package first. A page no package holds falls back to the main package;
     * an applet without subpackages needs none.
     */
    fun loadPackage(name: String, callback: FinCallback<List<Package>>) {
        // Without subpackages the applet's root, unpacked with the applet, is its one package.
        if (!isSubpackagesEnabled()) {
            callback.onSuccess(emptyList())
            return
        }
        val pack = findPackage(name) ?: getDefaultPackage()
        if (pack == null) {
            callback.onError(ERROR_PAGE_NOT_FOUND, context.getString(R.string.fin_applet_page_not_found))
            return
        }
        val required = ArrayList<Package>()
        val main = getDefaultPackage()
        if (main != null && main !== pack && pack.independent != true) {
            required.add(main)
        }
        required.add(pack)
        val pending = required.filterNot { it.name != null && loadedNames.contains(it.name) }
        if (pending.isEmpty()) {
            callback.onSuccess(emptyList())
            return
        }
        val counter = Ref.IntRef()
        val failed = Ref.ObjectRef<Pair<Int, String?>>()
        val countdown = CountdownAction(counter, pending.size) { _, _, _ ->
            val error = failed.element
            if (error != null) {
                callback.onError(error.first, error.second)
            } else {
                callback.onSuccess(pending)
            }
        }
        pending.forEach {
            downloadPackage(it, object : FinSimpleCallback<Package>() {
                override fun onSuccess(result: Package) {
                    countdown.countDown()
                }

                override fun onError(code: Int, error: String?) {
                    failed.element = code to error
                    countdown.countDown()
                }

                override fun onProgress(status: Int, info: String?) {
                    callback.onProgress(status, info)
                }
            })
        }
    }

    /**
     * Makes all of [packs] ready on disk (as [downloadPackage]); [callback] gets true once all
     * are, else false with the code and message of a failure.
     */
    fun loadPackages(packs: List<Package>, callback: (Boolean, Int?, String?) -> Unit) {
        val failed = Ref.ObjectRef<Pair<Int, String?>>()
        val countdown = CountdownAction(Ref.IntRef(), packs.size) { _, _, _ ->
            val error = failed.element
            if (error != null) callback(false, error.first, error.second) else callback(true, null, null)
        }
        packs.forEach {
            downloadPackage(it, object : FinSimpleCallback<Package>() {
                override fun onSuccess(result: Package) {
                    countdown.countDown()
                }

                override fun onError(code: Int, error: String?) {
                    failed.element = code to error
                    countdown.countDown()
                }
            })
        }
    }

    /**
     * Makes [pack] ready on disk: nothing to do when it was unpacked before; else its archive is
     * taken from disk, the host's offline factory or the store, and unpacked.
     */
    fun downloadPackage(pack: Package, callback: FinSimpleCallback<Package>) {
        val isFtpkg = AppletCacheStore.isFlagSet(appInfo.appId)
        val ready = if (isFtpkg) {
            AppUtils.isFtpkgPackageExists(context, appInfo, pack)
        } else {
            AppUtils.isPackageUnzipped(context, appInfo, pack)
        }
        if (ready) {
            callback.onSuccess(pack)
            return
        }
        val name = pack.name.orEmpty()
        pendingNames.add(name)
        val done = object : FinCallback<Any> {
            override fun onSuccess(result: Any?) {
                pendingNames.remove(name)
                failedNames.remove(name)
                callback.onSuccess(pack)
            }

            override fun onError(code: Int, error: String?) {
                pendingNames.remove(name)
                failedNames.add(name)
                callback.onError(code, error)
            }

            override fun onProgress(status: Int, info: String?) {
                callback.onProgress(status, info)
            }
        }
        val archive = getPackageFile(pack, appInfo)
        if (archive.exists()) {
            loadSubpackage(pack, archive, done)
            return
        }
        archive.parentFile?.mkdirs()
        val factory = offlinePackageFactory
        if (factory != null) {
            PackageFileFetcher(this, pack, DownloadErrorHandler(this, done), done).fetchPackageFile(archive)
            return
        }
        packageDownloader.downloadSubpackageForAppInfo(appInfo, pack, object : FinCallback<File> {
            override fun onSuccess(result: File?) {
                if (result == null) {
                    DownloadErrorHandler(this@PackageManager, done).reportDownloadError(13021, null)
                } else {
                    loadSubpackage(pack, result, done)
                }
            }

            override fun onError(code: Int, error: String?) {
                DownloadErrorHandler(this@PackageManager, done).reportDownloadError(code, error)
            }

            override fun onProgress(status: Int, info: String?) {
                done.onProgress(status, info)
            }
        })
    }

    /** Unpacks a downloaded [archive] of [pack]; a failed unpack deletes the archive. */
    fun loadSubpackage(pack: Package, archive: File, callback: FinCallback<Any>) {
        val wrapped = DeleteOnErrorCallback(callback, pack, archive)
        if (AppletCacheStore.isFlagSet(appInfo.appId)) {
            unzipFtpkg(pack, archive, object : FinCallback<Package> {
                override fun onSuccess(result: Package) = wrapped.onSuccess(result)
                override fun onError(code: Int, error: String?) = wrapped.onError(code, error)
                override fun onProgress(status: Int, info: String?) = wrapped.onProgress(status, info)
            })
        } else {
            unzipSubpackage(pack, archive, getRootDir(), null, null, wrapped)
        }
    }

    /**
     * Unzips [archive] (a password zip) into [dest] and marks [pack] unpacked. The password is the
     * one the host gave for the package, else the applet's own; [markerName] defaults to the
     * package's zip marker.
     */
    fun unzipSubpackage(
        pack: Package,
        archive: File,
        dest: File,
        password: String?,
        markerName: String?,
        callback: FinCallback<Any>
    ) {
        val zipPassword = password ?: pack.password ?: MD5Utils.getMD5String("miniprogram" + appInfo.appId)
        JarClient.unzip(archive.absolutePath, dest.absolutePath, zipPassword, object : UnzipCallback {
            override fun onFailure(s: String) {
                FLog.e(TAG, "unzipSubpackage ${pack.name} failed: $s")
                callback.onError(13004, context.getString(R.string.fin_applet_unzip_failed))
            }

            override fun onSuccess() {
                val marker = markerName ?: AppUtils.getMarkerFileName(pack, false)
                File(getRootDir(), marker).apply { parentFile?.mkdirs() }.createNewFile()
                callback.onSuccess(dest)
            }
        })
    }

    /** Decompresses the ftpkg [archive] of [pack] to its cached file and marks it unpacked. */
    fun unzipFtpkg(pack: Package, archive: File, callback: FinCallback<Package>) {
        val target = getCachedFile(pack.name)
        target.parentFile?.mkdirs()
        val result = AppletCacheStore.getSdkManager().makeDecompress(archive.absolutePath, target.absolutePath)
        if (result == 0) {
            File(getRootDir(), AppUtils.getMarkerFileName(pack, true)).createNewFile()
            callback.onSuccess(pack)
        } else {
            callback.onError(13004, context.getString(R.string.fin_applet_unzip_failed))
        }
    }

    /**
     * The entry package of a game: its archive is fetched if missing, then unpacked; [callback]
     * gets a one-element list with the package.
     */
    fun getGameEntryPackage(callback: FinCallback<Any>) {
        val pack = Ref.ObjectRef<Package>()
        pack.element = getDefaultPackage() ?: run {
            callback.onError(ERROR_PAGE_NOT_FOUND, context.getString(R.string.fin_applet_page_not_found))
            return
        }
        val archive = getPackageFile(pack.element, appInfo)
        if (!archive.exists()) {
            packageDownloader.downloadSubpackageForAppInfo(
                appInfo, pack.element, GameEntryDownloadCallback(this, pack, callback, getRootDir())
            )
        } else if (AppletCacheStore.isFlagSet(appInfo.appId)) {
            unzipFtpkg(pack.element, archive, GameEntryFtpkgCallback(
                GameEntryDownloadCallback(this, pack, callback, getRootDir())
            ))
        } else {
            unzipSubpackage(pack.element, archive, getRootDir(), null, null, GameEntryUnzipCallback(callback, pack))
        }
    }

    /**
     * A game's subpackage [name]: fetched if missing and unpacked; [callback] gets the package's
     * root in the applet's directory (for ftpkg applets, the package's cached file).
     */
    fun getGameSubpackage(name: String, callback: FinCallback<File>) {
        val pack = findPackage(name) ?: run {
            callback.onError(ERROR_PAGE_NOT_FOUND, context.getString(R.string.fin_applet_page_not_found))
            return
        }
        val unzipAction = SubpackageUnzipAction(this, callback)
        val fileCallback = SubpackageFileCallback(pack, getRootDir(), this, name, callback, Ref.ObjectRef<Any>(), unzipAction)
        val archive = getPackageFile(pack, appInfo)
        if (archive.exists()) {
            if (AppletCacheStore.isFlagSet(appInfo.appId)) {
                unzipFtpkg(pack, archive, object : FinSimpleCallback<Package>() {
                    override fun onSuccess(result: Package) = fileCallback.onSuccess(archive)
                    override fun onError(code: Int, error: String?) = fileCallback.onError(code, error)
                })
            } else {
                fileCallback.onSuccess(archive)
            }
            return
        }
        packageDownloader.downloadSubpackageForAppInfo(appInfo, pack, object : FinCallback<File> {
            override fun onSuccess(result: File?) {
                if (result != null && AppletCacheStore.isFlagSet(appInfo.appId)) {
                    unzipFtpkg(pack, result, object : FinSimpleCallback<Package>() {
                        override fun onSuccess(result: Package) = fileCallback.onSuccess(null)
                        override fun onError(code: Int, error: String?) = fileCallback.onError(code, error)
                    })
                } else {
                    fileCallback.onSuccess(result)
                }
            }

            override fun onError(code: Int, error: String?) = fileCallback.onError(code, error)

            override fun onProgress(status: Int, info: String?) = fileCallback.onProgress(status, info)
        })
    }

    /**
     * Preloads the packages [names] resolve to (as app.json's preload rule asks) and tells the
     * service layer, with an onPreloadSubpackages event, which succeeded and which failed.
     */
    fun preloadSubpackages(names: List<String>) {
        val known = names.filter { findPackage(it) != null }
        val failed = names.filter { findPackage(it) == null || failedNames.contains(it) }
        val packs = known.mapNotNull { findPackage(it) }.distinctBy { it.name }
            .filterNot { it.name != null && pendingNames.contains(it.name) }
        val collector = PreloadResultCollector(
            this,
            ArrayList(),
            ArrayList(),
            packs.size + failed.size,
            names,
            SubpackagePreloadNotifier(this)
        )
        PreloadBatchAction(this, failed, collector, packs).runPreload(WeakHolder(WeakReference(this)))
    }

    /**
     * The plain descriptor and script names of a package, as the JS engine reads them.
     */
    object naming {
        /** The key the encrypted package descriptors of stream-loaded applets are read with. */
        fun key(): String = MD5Utils.getMD5String(AppUtils.getDirName())

        /** The package's descriptor file in the applet's directory. */
        fun fileName(pack: Package): String = "${pack.name}.json"

        /** The app service script of a package, under a name of its own. */
        fun appServiceName(pack: Package): String = "${pack.name}_appservice.app.js"
    }

    companion object {
        private const val TAG = "PackageManager"

        private const val MAIN_PACKAGE_NAME = "__APP__"

        private const val ERROR_PAGE_NOT_FOUND = 13001

        /** The packages page [path] needs, made ready by [manager]. */
        @JvmStatic
        fun queryPackages(manager: PackageManager, path: String?, callback: FinCallback<List<Package>>) {
            manager.loadPackage(path.orEmpty(), callback)
        }
    }
}
