/*
 * Contract for a custom media picker. The host can report whether permission is held for the
 * requested media types. chooseMedia then answers through three function parameters: the original
 * flag with the chosen files, a cancel, or the array of permissions still needed.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.model.FileInfo

/**
 * 用于自定义实现选择媒体功能
 * */
interface IMediaPickerAppletHandler {

    fun hasPermission(context: Context, mediaType: List<String>): Boolean

    fun chooseMedia(context: Context,
                    appId: String,
                    maxCount: Int,
                    isShowOriginalCheckBox: Boolean,
                    mediaType: List<String>,
                    onResult: (isOriginal: Boolean, media: List<FileInfo>) -> Unit,
                    onCancel: () -> Unit,
                    onPermissionDenied: (neededPermissionList: Array<String>) -> Unit)

    fun hasImageEngineDelegate(): Boolean
}
