/*
 * Models one privacy permission that a mini app requests, with checks on how long a grant stays in
 * effect and on the description text shown to the user.
 */
package com.syvonix.lib.applet.rest.model

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.ext.getLocalResString

/**
 * 小程序隐私权限
 *
 * @property privacyPermissionEffectiveType Int 1：仅本次生效，2：始终允许
 */
data class PrivacyPermission(
    val privacyPermissionMiniAppId: String,
    val privacyPermissionTemplateId: String,
    val permissionId: String,
    val privacyPermissionName: String,
    val privacyPermissionDesc: String?,
    val purposeContent: String?,
    val privacyPermissionAuthType: Int,
    val privacyPermissionEffectiveType: Int,
    val privacyPermissionSource: Int
) {
    /**
     * 是否仅本次生效
     *
     * @return Boolean
     */
    fun requestOnce(): Boolean {
        return privacyPermissionEffectiveType == 1
    }

    /**
     * 是否始终允许
     *
     * @return Boolean
     */
    fun alwaysRequest(): Boolean {
        return privacyPermissionEffectiveType == 2
    }

    /**
     * A null or empty value in either purposeContent or privacyPermissionDesc counts as
     * unconfigured, so both must be present.
     */
    private fun isNotConfiguredPermissionDesc() = purposeContent.isNullOrEmpty() || privacyPermissionDesc.isNullOrEmpty()

    fun getPrivacyPermissionShowDesc(context: Context) : String {
        if (isNotConfiguredPermissionDesc()) return ""
        // Joins the localized prefix, the purpose, a full-width comma and the description, so
        // purpose "A" with description "B" gives prefix + "A，B".
        return context.getLocalResString(R.string.fat_auth_desc_pre) + purposeContent + "，" + privacyPermissionDesc
    }
}
