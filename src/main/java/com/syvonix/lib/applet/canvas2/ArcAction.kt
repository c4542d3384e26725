package com.syvonix.lib.applet.canvas2

/**
 * The remaining fields are passed to drawArc without being checked.
 */
internal object ArcAction : (CanvasContext, DrawParams) -> Unit {
    override fun invoke(canvasContext: CanvasContext, params: DrawParams) {
        // Nothing is drawn when the first parameter is missing
        if (params.x != null) {
            // At this call x is known to be non-null, and the other values go through unchanged.
            canvasContext.drawArc(
                params.x,
                params.y,
                params.width,
                params.height,
                params.startAngle,
                params.endAngle,
                params.radius,
                params.sweep,
                params.clockwise
            )
        }
    }
}
