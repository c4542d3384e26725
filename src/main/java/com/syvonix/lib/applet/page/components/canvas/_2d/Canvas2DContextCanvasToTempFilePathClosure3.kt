package com.syvonix.lib.applet.page.components.canvas._2d

import java.io.File

internal class Canvas2DContextCanvasToTempFilePathClosure3(private val onSuccess: (File) -> Unit) : (File) -> Unit {
    override fun invoke(it: File) {
        onSuccess(it)
    }

}
