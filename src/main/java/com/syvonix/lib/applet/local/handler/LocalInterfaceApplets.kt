package com.syvonix.lib.applet.local.handler

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.sdk.api.ILocalInterfaceAppletHandler
import com.syvonix.lib.applet.sdk.model.FetchAppletInfo
import com.syvonix.lib.applet.sdk.model.FetchPackage
import com.syvonix.lib.applet.sdk.model.FetchPackageConfig
import java.util.concurrent.ConcurrentHashMap

/**
 * The host app's ILocalInterfaceAppletHandler, made once per configured class with its no-argument
 * constructor. Null when no class is configured or it can't be made.
 */
object LocalInterfaceAppletHandlerLoader {

    private val handlers = ConcurrentHashMap<Class<*>, ILocalInterfaceAppletHandler>()

    @JvmStatic
    fun load(handlerClass: Class<out ILocalInterfaceAppletHandler>?): ILocalInterfaceAppletHandler? {
        handlerClass ?: return null
        return try {
            handlers.getOrPut(handlerClass) { handlerClass.getDeclaredConstructor().newInstance() }
        } catch (e: Exception) {
            FLog.e("LocalInterfaceApplet", "can't create $handlerClass", e)
            null
        }
    }
}

/**
 * The host's applet info in the store's form: both carry the same field names.
 */
object FetchAppletInfoConverter {

    @JvmStatic
    fun convert(info: FetchAppletInfo): FinStoreApp = gSon.fromJson(gSon.toJson(info), FinStoreApp::class.java)
}

/**
 * The stored applet as the host's handler sees it when it is asked for one of its packages.
 */
fun FinApplet.toFetchAppletInfo(): FetchAppletInfo = FetchAppletInfo(
    id, name, description, fileMd5,
    packages?.map {
        FetchPackage(it.fileMd5, it.fileUrl, it.filename, it.ftpkgUrl, it.ftpkgSha256, it.independent, it.name,
            it.pages?.filterNotNull(), it.root)
    },
    ftpkgUrl, ftpkgSha256,
    packageConfig?.let { FetchPackageConfig(it.isLazyLoading, it.entryPagePath) },
    versionDescription, null, null, null, null, version, icon, groupName, inGrayRelease, null, appTag, null,
    projectType, preFetchUrl, backgroundFetchUrl
)
