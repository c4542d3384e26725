package com.syvonix.lib.applet.canvas2

import org.json.JSONArray

class ParseApplyCommandProvider internal constructor(
    private val parser: (JSONArray) -> ParseResult<*>,
    private val applier: (CanvasContext, Any?) -> Unit
) : CommandProvider {

    override fun createCodec(): CommandCodec<*> {
        return object : CommandCodec<Any?> {
            override fun parse(data: JSONArray): ParseResult<Any?> {
                // The cast only relabels the result type and leaves the value as it is, so the
                // applier has to accept whatever the parser produces.
                return parser(data) as ParseResult<Any?>
            }

            override fun apply(context: CanvasContext, data: Any?) {
                applier(context, data)
            }
        }
    }

}
