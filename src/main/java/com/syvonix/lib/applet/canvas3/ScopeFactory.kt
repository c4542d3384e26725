package com.syvonix.lib.applet.canvas3

import com.syvonix.lib.applet.utils.FinAppHomeActivityScope

/**
 * Creates the per-activity scope that holds V8CanvasRegistry instances.
 */
internal object ScopeFactory : () -> FinAppHomeActivityScope<V8CanvasRegistry> {
    override fun invoke(): FinAppHomeActivityScope<V8CanvasRegistry> {
        return FinAppHomeActivityScope()
    }
}
