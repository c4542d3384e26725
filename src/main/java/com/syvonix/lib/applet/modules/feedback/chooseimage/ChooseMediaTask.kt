package com.syvonix.lib.applet.modules.feedback.chooseimage

import android.support.v4.app.FragmentActivity
import com.syvonix.lib.applet.api.cancelAsFail
import com.syvonix.lib.applet.api.BaseCallbackApi
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.model.FileInfo
import com.syvonix.lib.applet.sdk.api.IMediaPickerAppletHandler
import org.json.JSONArray

internal class ChooseMediaTask(
        private val chooseImage: ChooseImage,
        private val handler: IMediaPickerAppletHandler,
        private val appId: String?,
        private val array: JSONArray?,
        private val list: List<FileInfo>?,
        private val callback: BaseCallbackApi.ApiCallback,
        private val scope: String?
) : () -> Unit {
    override fun invoke() {
        val activity: FragmentActivity = chooseImage.getActivity()
        handler.chooseMedia(
                activity,
                appId,
                chooseImage.getCount(),
                array?.length() == 2,
                list,
                { multiple, files ->
                    if (files == null || files.isEmpty()) {
                        callback.onFail()
                        return@chooseMedia
                    }

                    chooseImage.setFlag(multiple)
                    chooseImage.getExecutor().execute(
                            ChooseImageRunnable(this, files)
                    )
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
