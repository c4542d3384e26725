package com.syvonix.lib.applet.canvas2

/**
 * Each invocation returns a new parser, so no state is shared between commands.
 */
internal object ImageParserFactory : () -> DrawImageParser {
    override fun invoke(): DrawImageParser = DrawImageParser()
}
