package com.syvonix.lib.applet.modules.imageloader

import java.io.File

/**
 * Receives an image loaded by [ImageLoader] as its file (the disk cache copy of a network image),
 * on the main thread.
 */
interface FileCallback {

    fun onLoadSuccess(r: File)

    fun onLoadFailure()
}
