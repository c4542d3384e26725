package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.cache.AppletCache
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.store.FinAppletType

/**
 * The store's info of one applet version, as the applet info requests answer it. Gson fills the
 * fields by reflection, so any of them can be null when the server leaves it out.
 */
data class FinStoreApp(
    val appId: String?,
    val codeId: String?,
    val appName: String?,
    val logo: String?,
    val appDescription: String?,
    val coreDescription: String?,
    val thumbnail: String?,
    val appVersion: String?,
    val versionDescription: String?,
    val sequence: Int?,
    val inGrayRelease: Boolean?,
    val groupId: String?,
    val groupName: String?,
    val developer: String?,
    val developerStatus: Int?,
    val info: String?,
    val createdBy: String?,
    val createdTime: Long?,
    val fileMd5: String?,
    val url: String?,
    val ftpkgUrl: String?,
    val ftpkgSha256: String?,
    val packages: List<Package>?,
    val wechatLoginInfo: WechatLoginInfo?,
    val appTag: List<String>?,
    val privacySettingType: Int?,
    val projectType: Int?,
    val packageConfig: PackageConfig?,
    val preFetchUrl: String?,
    val backgroundFetchUrl: String?,
    val needCrt: Boolean?
) {

    /**
     * The applet to store and start: this info with how it was requested (requestType), its type
     * (appType) and store (apiServer), the start's extra data and the answer's hashcode. Without a
     * frameworkVersion, the one recorded for the copy stored in cache under the same id and type is
     * kept.
     */
    internal fun toFinApplet(
        requestType: String?,
        frameworkVersion: String?,
        cache: AppletCache?,
        appType: String,
        apiServer: String,
        extraData: Map<String, Any>?,
        hashcode: String? = null
    ): FinApplet {
        val applet = FinApplet()
        applet.id = appId
        applet.codeId = codeId
        applet.name = appName
        applet.icon = logo
        applet.description = appDescription
        applet.coreDescription = coreDescription
        applet.thumbnail = thumbnail
        applet.version = appVersion
        applet.versionDescription = versionDescription
        applet.sequence = sequence ?: 0
        applet.inGrayRelease = inGrayRelease ?: false
        applet.groupId = groupId
        applet.groupName = groupName
        applet.developer = developer
        applet.developerStatus = developerStatus ?: 0
        applet.info = info
        applet.createdBy = createdBy
        applet.createdTime = createdTime ?: 0L
        applet.fileMd5 = fileMd5
        applet.url = url
        applet.ftpkgUrl = ftpkgUrl
        applet.ftpkgSha256 = ftpkgSha256
        applet.packages = packages
        applet.wechatLoginInfo = wechatLoginInfo
        applet.appTag = appTag
        applet.privacySettingType = privacySettingType ?: 0
        applet.projectType = projectType ?: 0
        applet.packageConfig = packageConfig
        applet.preFetchUrl = preFetchUrl
        applet.backgroundFetchUrl = backgroundFetchUrl
        applet.isNeedCrt = needCrt ?: false
        applet.requestType = requestType
        applet.appletType = appType
        applet.apiUrl = apiServer
        applet.extraData = extraData
        applet.hashcode = hashcode
        applet.frameworkVersion = frameworkVersion ?: appId?.takeIf { appType.isNotEmpty() }?.let {
            cache?.getWithType(it, FinAppletType.parse(appType))?.frameworkVersion
        }
        return applet
    }
}
