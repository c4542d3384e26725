package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.db.entity.UsedApplet

/**
 * Selects the used-applet records of one user.
 */
internal class UsedAppletUserMatcher(private val userId: String) : (UsedApplet) -> Boolean {
    override fun invoke(usedApplet: UsedApplet): Boolean {
        return usedApplet.userId == userId
    }
}
