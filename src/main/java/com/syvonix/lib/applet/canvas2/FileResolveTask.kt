package com.syvonix.lib.applet.canvas2

import java.io.File
import java.util.concurrent.Callable

/**
 * Runs the resolution through the Callable interface, for example on an executor.
 */
internal class FileResolveTask(
    private val function: FileResolveFunction,
    private val file: File
) : Callable<File> {
    override fun call(): File {
        return function(file)
    }
}
