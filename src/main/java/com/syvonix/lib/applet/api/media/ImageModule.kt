/*
 * Routes each image event from onInvoke to a lazily built ImageModuleHandler that does the work.
 * Most events pass straight through. saveImageToPhotosAlbum first requests scope.writePhotosAlbum
 * and reaches the handler only when it is granted. Activity results and destruction go to the same
 * handler.
 */
package com.syvonix.lib.applet.api.media

import android.content.Intent
import com.syvonix.lib.applet.api.BaseCallbackApi
import com.syvonix.lib.applet.api.BaseCallbackApi.ApiCallback
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

/**
 *## 图片
 *- chooseImage
 *- previewImage
 **/
class ImageModule(private val host: Host) : BaseCallbackApi(host.activity) {

    /**
     * The Lazy is kept as a field so onDestroy can ask isInitialized without creating the handler.
     */
    private val imageModuleHandlerLazy = lazy {
        ImageModuleHandler(host)
    }

    private val imageModuleHandler by imageModuleHandlerLazy

    override fun apis(): Array<String> {
        return arrayOf(
            "chooseImage",
            "previewImage",
            "previewMedia",
            "compressImage",
            "saveImageToPhotosAlbum",
            "editImage",
            "cropImage"
        )
    }

    override fun onInvoke(event: String?, param: JSONObject?, callback: ApiCallback) {
        FLog.d(TAG, "invoke event=$event param=$param callback=$callback")
        // A null param returns without touching the callback, while a null event fails it.
        param ?: return
        if (event == null) {
            callback.onFail()
            return
        }
        // editImage and cropImage share one handler method, told apart by a mode string:
        // unFixedCrop or fixedCrop.
        when (event) {
            "chooseImage" -> chooseImage(event, param, callback)
            "previewImage" -> previewImage(param, callback)
            "previewMedia" -> previewMedia(param, callback)
            "compressImage" -> compressImage(param, callback)
            "saveImageToPhotosAlbum" -> saveImageToPhotosAlbum(event, param, callback)
            "editImage" -> cropImage("unFixedCrop", param, callback)
            "cropImage" -> cropImage("fixedCrop", param, callback)
            else -> callback.onFail()
        }
    }

    private fun previewImage(param: JSONObject, callback: ICallback) {
        imageModuleHandler.previewImage(param, callback)
    }

    private fun chooseImage(apiName: String, param: JSONObject, callback: ApiCallback) {
        FLog.d(TAG, "chooseImage param=$param")
        imageModuleHandler.chooseImage(apiName, param, callback)
    }

    private fun saveImageToPhotosAlbum(apiName: String, param: JSONObject, callback: ICallback) {
        val appId = host.appId
        // A fresh scope manager and request are made per call and handed on to the handler with
        // the callback.
        val scopeManager = AppletScopeManager(context, appId)
        val request = ScopeRequest().apply {
            addScope("scope.writePhotosAlbum")
        }
        // The lambda gets whether the scope was granted; on denial the false result is recorded
        // before the callback receives authDeny.
        scopeManager.requestScope(host, request) {
            if (it) {
                imageModuleHandler.saveImageToPhotosAlbum(apiName, param, scopeManager, request, callback)
            } else {
                scopeManager.authResultCallback("scope.writePhotosAlbum", false)
                callback.authDeny(apiName)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback?) {
        // Reading imageModuleHandler here creates the handler if no API has touched it yet.
        imageModuleHandler.onActivityResult(requestCode, resultCode, data, callback)
    }

    override fun onDestroy() {
        // Returns early because reading imageModuleHandler would otherwise build a handler only to
        // destroy it.
        if (!imageModuleHandlerLazy.isInitialized()) return
        imageModuleHandler.onDestroy()
    }


    private fun compressImage(param: JSONObject, callback: ICallback) {
        imageModuleHandler.compressImage(param, callback)
    }

    /**
     * 裁剪图片
     */
    private fun cropImage(apiName: String, param: JSONObject, callback: ICallback) {
        // apiName carries the crop mode chosen in onInvoke, not the event name.
        imageModuleHandler.cropImage(apiName, param, callback)
    }

    /**
     * 预览媒体
     */
    private fun previewMedia(param: JSONObject, callback: ICallback) {
        imageModuleHandler.previewMedia(param, callback)
    }

    companion object {
        private const val TAG = "ImageModule"
    }
}
