/*
 * Predicate that is true for a UsedApplet whose id equals the given appId.
 */
package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.db.entity.UsedApplet

internal class UsedAppletIdMatcher(private val appId: String) : (UsedApplet) -> Boolean {
    override fun invoke(usedApplet: UsedApplet): Boolean {
        return usedApplet.id == appId
    }
}
