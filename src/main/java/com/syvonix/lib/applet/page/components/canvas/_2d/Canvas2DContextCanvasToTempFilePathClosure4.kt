package com.syvonix.lib.applet.page.components.canvas._2d

internal class Canvas2DContextCanvasToTempFilePathClosure4(private val onFail: (Throwable) -> Unit) : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        it.printStackTrace()
        onFail(it)
    }
}
