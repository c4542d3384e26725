/*
 * Receives the final template list that a subscribe dialog settles on when it completes.
 */
package com.syvonix.lib.applet.modules.applet_scope.callback

import com.syvonix.lib.applet.rest.model.TemplateInfo

interface AppletSubscribeDialogCallback {
    fun onComplete(finalAuthTemplateList: List<TemplateInfo>)
}
