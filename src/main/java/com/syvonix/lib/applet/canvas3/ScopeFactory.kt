package com.syvonix.lib.applet.canvas3

import com.syvonix.lib.applet.utils.FinAppHomeActivityScope

/**
 * Creates the per-activity scope that holds CanvasManager2 instances.
 */
internal object ScopeFactory : () -> FinAppHomeActivityScope<CanvasManager2> {
    override fun invoke(): FinAppHomeActivityScope<CanvasManager2> {
        return FinAppHomeActivityScope()
    }
}
