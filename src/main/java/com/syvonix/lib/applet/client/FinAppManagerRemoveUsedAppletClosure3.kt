package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.db.entity.UsedApplet

internal class FinAppManagerRemoveUsedAppletClosure3(private val appId: String) : (UsedApplet) -> Boolean {
    override fun invoke(usedApplet: UsedApplet): Boolean {
        return usedApplet.id == appId
    }
}
