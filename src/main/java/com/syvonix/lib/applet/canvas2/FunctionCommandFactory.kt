package com.syvonix.lib.applet.canvas2

import org.json.JSONArray

/**
 * Wraps a parameterless canvas function as a codec factory, so each invocation yields a fresh
 * codec that accepts any argument array.
 */
internal class FunctionCommandFactory(
    private val function: (CanvasContext, Unit) -> Unit
) : () -> CommandCodec<Unit> {

    override fun invoke(): CommandCodec<Unit> {
        return object : CommandCodec<Unit> {
            /**
             * Ignores the array entirely and always succeeds with Unit.
             */
            override fun parse(data: JSONArray): ParseResult<Unit> {
                return ParseResult.success(Unit)
            }

            override fun apply(context: CanvasContext, data: Unit) {
                function(context, data)
            }
        }
    }

}
