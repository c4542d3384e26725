/*
 * Writes the result of an applet update into the store. With no existing record, the new applet is
 * stamped and recorded as is; otherwise the existing record takes its fields from the new applet
 * and is recorded again. The path comes from the caller, which passes the downloaded file's
 * absolute path after a full download and null after a subpackage download.
 */
package com.syvonix.lib.applet.modules.store

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.rest.model.FrameworkInfo

internal class AppletUpdateCallback(
    private val appletStore: AppletStore,
    private val existingApplet: FinApplet?,
    private val newApplet: FinApplet,
    private val frameworkInfo: FrameworkInfo,
    private val appId: String
) : (String?) -> Unit {
    override fun invoke(path: String?) {
        // There is no prior record, so the freshly fetched applet itself becomes the stored entry,
        // with the path and framework info attached here.
        if (existingApplet == null) {
            newApplet.timeLastUsed = System.currentTimeMillis()
            newApplet.path = path
            newApplet.frameworkInfo = frameworkInfo
            appletStore.recordAppletUsage(newApplet)
        } else {
            with(existingApplet) {
                requestType = newApplet.requestType
                // The id comes from the constructor's appId rather than from the new applet.
                id = this@AppletUpdateCallback.appId
                description = newApplet.description
                coreDescription = newApplet.coreDescription
                appletType = newApplet.appletType
                developer = newApplet.developer
                developerStatus = newApplet.developerStatus
                icon = newApplet.icon
                info = newApplet.info
                name = newApplet.name
                thumbnail = newApplet.thumbnail
                timeLastUsed = newApplet.timeLastUsed
                url = newApplet.url
                // This assignment comes after the copied value, so the stored record always
                // carries the time of this update.
                timeLastUsed = System.currentTimeMillis()
                version = newApplet.version
                versionDescription = newApplet.versionDescription
                sequence = newApplet.sequence
                // A null MD5 on the new applet is stored as an empty string.
                fileMd5 = newApplet.fileMd5.nullToEmpty()
                apiUrl = newApplet.apiUrl
                inGrayRelease = newApplet.inGrayRelease
                this.path = path
                isNeedCrt = newApplet.isNeedCrt
                packages = newApplet.packages
                createdBy = newApplet.createdBy
                createdTime = newApplet.createdTime
                wechatLoginInfo = newApplet.wechatLoginInfo
                appTag = newApplet.appTag
                privacySettingType = newApplet.privacySettingType
                packageConfig = newApplet.packageConfig
                extraData = newApplet.extraData
                ftpkgSha256 = newApplet.ftpkgSha256
                ftpkgUrl = newApplet.ftpkgUrl
                preFetchUrl = newApplet.preFetchUrl
                backgroundFetchUrl = newApplet.backgroundFetchUrl
                // Framework info comes from the constructor, not from the new applet.
                this.frameworkInfo = this@AppletUpdateCallback.frameworkInfo
                appletStore.recordAppletUsage(this)
            }
        }
    }
}
