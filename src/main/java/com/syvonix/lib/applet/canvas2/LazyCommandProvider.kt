package com.syvonix.lib.applet.canvas2

/**
 * Calls the factory on every request, so each caller gets its own codec.
 */
class LazyCommandProvider internal constructor(
    private val factory: () -> CommandCodec<*>
) : CommandProvider {

    override fun createCodec(): CommandCodec<*> {
        return factory()
    }

}
