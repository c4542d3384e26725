package com.syvonix.lib.applet.canvas2

/**
 * Creates a new AlphaParser on each call.
 */
internal object AlphaParserFactory : () -> AlphaParser {
    override fun invoke(): AlphaParser {
        return AlphaParser()
    }
}
