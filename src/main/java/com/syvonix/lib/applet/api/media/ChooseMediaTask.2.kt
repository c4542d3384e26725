package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.api.cancelAsFail
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.sdk.api.IMediaPickerAppletHandler

internal class ChooseMediaTask(
    private val owner: MediaModule,
    private val handler: IMediaPickerAppletHandler,
    private val types: List<String>?,
    private val filters: List<String>,
    private val callback: ICallback,
    private val apiName: String
) : () -> Unit {
    override fun invoke() {
        handler.chooseMedia(
            owner.activity,
            owner.appConfig.appId,
            owner.maxCount,
            types?.size == 2,
            filters,
            { isImage, tempFiles ->
                if (tempFiles == null || tempFiles.isEmpty()) {
                    callback.onFail()
                } else {
                    owner.isImage = isImage
                    owner.executor.execute {
                        owner.handleResult(tempFiles, callback)
                    }
                }
            },
            { cancelAsFail(callback) },
            { unauthorized(callback, apiName, it) }
        )
    }
}
