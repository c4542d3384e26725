/*
 * Starts the media picker with the handler's activity, callback key and max count. It routes the
 * picker's three outcomes (chosen files, cancel and permission denial) to helper objects that
 * share this task's handler, callback and apiName.
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.api.BaseCallbackApi.ApiCallback
import com.syvonix.lib.applet.sdk.api.IMediaPickerAppletHandler
import org.json.JSONArray

internal class ChooseMediaTask(
    val handler: MediaApiHandler,
    private val pickerHandler: IMediaPickerAppletHandler,
    private val array: JSONArray?,
    private val list: List<String>?,
    val callback: ApiCallback,
    val apiName: String
) : () -> Unit {

    override fun invoke() {
        // This flag is true for a missing array (both sizes allowed) or one with exactly two
        // entries; a one-entry array gives false.
        pickerHandler.chooseMedia(
            MediaApiHandler.getActivity(handler),
            MediaApiHandler.getCallbackKey(handler),
            MediaApiHandler.getMaxCount(handler),
            (array?.length() ?: 2) == 2,
            list.orEmpty(),
            ChooseMediaSuccessCallback(this)::onFilesChosen,
            ChooseMediaCancelAction(this),
            ChooseMediaDeniedAction(this)::onPermissionsDenied
        )
    }
}
