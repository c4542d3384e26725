/*
 * Handles a granted scope request by recording the first requested scope as allowed and then
 * running the save task. requestScopeList must be non-empty, because first() throws on an empty
 * list.
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest

internal class ScopeAuthorizedAction(
    private val manager: AppletScopeManager,
    private val request: ScopeRequest,
    private val task: SaveImageToAlbumTask
) : () -> Unit {

    override fun invoke() {
        manager.authResultCallback(request.requestScopeList.first().scope, true)
        task.invoke()
    }
}
