package com.syvonix.lib.applet.rest.model

import android.content.Context

/**
 * Privacy settings of one applet: the permissions it declares, each with its purpose text.
 */
data class PrivacySetting(
    val appId: String,
    val privacyPermissionList: List<PrivacyPermission>?
) {
    /**
     * The display text of the permission with this id, or null when the applet does not declare it.
     */
    fun getPrivacyPermissionShowDesc(context: Context, permissionId: String?): String? {
        return privacyPermissionList?.firstOrNull { it.permissionId == permissionId }
            ?.getPrivacyPermissionShowDesc(context)
    }
}
