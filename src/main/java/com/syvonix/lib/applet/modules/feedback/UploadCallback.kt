/*
 * Receives the result of one file upload and starts the next one, so the files upload one at a
 * time in index order. Both outcomes run on the UI thread because they update views. A failure
 * stops the chain, hides the loading indicator and passes index to callback.onError.
 */
package com.syvonix.lib.applet.modules.feedback

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.netdisk.UploadResponse
import java.io.File

 class UploadCallback(
    private val activity: FeedBackSubmitActivity,
    private val index: Int,
    private val files: List<File>,
    private val callback: FinCallback<String>?,
    private val file: File
) : FinSimpleCallback<UploadResponse>() {
    inner class UploadSuccessRunnable(private val response: UploadResponse) : Runnable {
        override fun run() {
            // Only the success for the final index hides the loading indicator and reports 'OK' to
            // callback.
            if (index == files.size - 1) {
                activity.hideLoading()
                callback?.onSuccess("OK")
            }
            val imageList = activity.getImageList()
            val imageCount = imageList.size
            // imageCount is read before any removal. With a maximum of 4 and 4 entries, the last
            // entry is dropped and the new image goes in at index 3 in its place. With 2 entries,
            // the new image is inserted at index 1, ahead of the last entry.
            if (imageCount == activity.getMaxImageCount()) {
                imageList.removeAt(imageCount - 1)
            }
            imageList.add(imageCount - 1, FeedbackQuestionImg(imgPath = file.absolutePath, id = response.id, isImg = true))
            activity.getImageAdapter().notifyDataSetChanged()
            activity.refreshImageSection()

            if (files.size > index + 1) {
                activity.uploadImageAt(files, index + 1, callback)
            }
        }
    }

    inner class UploadFailureRunnable : Runnable {
        override fun run() {
            activity.hideLoading()
            callback?.onError(index, "")
            activity.showToast(activity.getString(R.string.fin_applet_fdbk_report_upload_img_fail))
        }
    }

    override fun onSuccess(result: UploadResponse) {
        activity.runOnUiThread(UploadSuccessRunnable(result))
    }

    override fun onError(code: Int, error: String) {
        FLog.e("FeedBackSubmitActivity", "upload image failed, code: $code msg: $error")
        activity.runOnUiThread(UploadFailureRunnable())
    }
}
