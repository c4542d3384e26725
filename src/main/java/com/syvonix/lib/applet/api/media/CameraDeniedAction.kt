/*
 * Handles a refused camera permission by recording the scope as denied and passing the refused
 * permissions to unauthorized.
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.api.unauthorized

internal class CameraDeniedAction(
    private val parent: CameraAuthHandler
) {

    fun onPermissionsDenied(permissions: Array<String>) {
        parent.manager.authResultCallback("scope.camera", false)
        unauthorized(parent.callback, parent.apiName, permissions)
    }
}
