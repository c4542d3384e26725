/*
 * First step of the image compression chain. It compresses the source into savePath at the size
 * held in widthRef and heightRef, then hands the outcome to CompressImageRunnable on the UI
 * thread. The BooleanRef created here is shared with the later steps, which overwrite it on a
 * retry. The original width and height are kept so that the runnable can retry at full size.
 */
package com.syvonix.lib.applet.api.media

import android.graphics.Bitmap
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.ext.WeakHolder
import com.syvonix.lib.applet.utils.MatrixUtils
import kotlin.jvm.internal.Ref

internal class CompressImageTask(
    val handler: MediaApiHandler,
    val srcPath: String,
    val savePath: String,
    val widthRef: Ref.IntRef,
    val heightRef: Ref.IntRef,
    val format: Bitmap.CompressFormat,
    val quality: Int,
    val callback: ICallback,
    val tempPath: String,
    val origWidth: Int,
    val origHeight: Int
) : (WeakHolder<MediaApiHandler>) -> Unit {

    override fun invoke(receiver: WeakHolder<MediaApiHandler>) {
        val saved = Ref.BooleanRef()
        saved.element = MatrixUtils.compressBitmap(
            filePath = srcPath,
            destFileName = savePath,
            width = widthRef.element,
            height = heightRef.element,
            format = format,
            quality = quality
        )
        MediaApiHandler.getActivity(handler).runOnUiThread(
            CompressImageRunnable(
                this,
                receiver,
                saved
            )
        )
    }
}
