/*
 * Reports a channel entry whose switch was toggled, with its new state already set on it.
 */
package com.syvonix.lib.applet.modules.applet_scope.callback

import com.syvonix.lib.applet.rest.model.TemplateChannelAuthInfo

interface AppletNoticeAuthTypeCheckCallback {
    fun onCheckChanged (bean: TemplateChannelAuthInfo)
}
