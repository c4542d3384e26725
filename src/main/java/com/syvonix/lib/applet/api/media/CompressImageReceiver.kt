/*
 * Retry step started through runAsync. It compresses the source again at the original width and
 * height and overwrites the shared saved flag. It then posts CompressImageUiRunnable to the UI
 * thread to report the result.
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.modules.ext.WeakHolder
import com.syvonix.lib.applet.utils.MatrixUtils

internal class CompressImageReceiver(
    val runnable: CompressImageRunnable
) : (WeakHolder<WeakHolder<MediaApiHandler>>) -> Unit {

    override fun invoke(receiver: WeakHolder<WeakHolder<MediaApiHandler>>) {
        runnable.saved.element = MatrixUtils.compressBitmap(
            filePath = runnable.task.srcPath,
            destFileName = runnable.task.savePath,
            width = runnable.task.origWidth,
            height = runnable.task.origHeight,
            format = runnable.task.format,
            quality = runnable.task.quality
        )
        MediaApiHandler.getActivity(runnable.task.handler).runOnUiThread(CompressImageUiRunnable(this))
    }
}
