/*
 * Runs one media pick as a no-argument function. It takes the activity and the maximum count from
 * the MediaApiHandler, asks the picker handler to choose media, and sends each outcome to the API
 * callback. Picked files are queued on the MediaApiHandler's executor for handling. A null or
 * empty pick, a cancel, and a permission refusal each end the call through the callback instead.
 */
package com.syvonix.lib.applet.modules.feedback.chooseimage

import android.app.Activity
import com.syvonix.lib.applet.api.cancelAsFail
import com.syvonix.lib.applet.api.BaseCallbackApi
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.api.media.MediaApiHandler
import com.syvonix.lib.applet.model.FileInfo
import com.syvonix.lib.applet.sdk.api.IMediaPickerAppletHandler
import org.json.JSONArray

internal class ChooseMediaTask(
        private val chooseImage: MediaApiHandler,
        private val handler: IMediaPickerAppletHandler,
        private val appId: String,
        private val array: JSONArray?,
        private val list: List<String>,
        private val callback: BaseCallbackApi.ApiCallback,
        private val scope: String?
) : () -> Unit {
    override fun invoke() {
        val activity: Activity = MediaApiHandler.getActivity(chooseImage)
        // The fourth argument is true only when the array holds exactly two entries; a null array
        // gives null == 2, which is false.
        handler.chooseMedia(
                activity,
                appId,
                MediaApiHandler.getMaxCount(chooseImage),
                array?.length() == 2,
                list,
                { multiple, files ->
                    if (files == null || files.isEmpty()) {
                        callback.onFail()
                        return@chooseMedia
                    }

                    // Compression is off for a multiple selection and on otherwise, and it is set
                    // on the shared handler before the files are queued.
                    chooseImage.compress = !multiple
                    chooseImage.executor.execute { chooseImage.handleChosenFiles(files, callback) }
                },
                {
                    callback.cancelAsFail()
                },
                { permissions ->
                    callback.unauthorized(scope, permissions)
                }
        )
    }

}
