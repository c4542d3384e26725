/*
 * Is a stateless function object, and each call returns a new HostInfo.
 */
package com.syvonix.lib.applet.main.loader

import com.syvonix.lib.applet.main.event.HostInfo

internal object HostInfoFactory : () -> HostInfo {
    override fun invoke(): HostInfo {
        return HostInfo()
    }
}
