package com.syvonix.lib.applet.api.canvas

import com.syvonix.lib.applet.api.apiOk
import java.io.File

/**
 * Answers canvasToTempFilePath with the file written in the applet's temp dir.
 */
class ToTempFileSuccessCallback(private val action: ToTempFilePathAction) : Function1<File, Unit> {

    override fun invoke(file: File) {
        action.callback?.onSuccess(apiOk(action.event).put("tempFilePath", "finfile://${file.name}"))
    }
}
