/*
 * Reports a picker permission denial through unauthorized, using the task's callback, the API name
 * and the refused permissions.
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.api.unauthorized

internal class ChooseMediaDeniedAction(
    private val parent: ChooseMediaTask
) {

    fun onPermissionsDenied(permissions: Array<String>) {
        unauthorized(parent.callback, parent.apiName, permissions)
    }
}
