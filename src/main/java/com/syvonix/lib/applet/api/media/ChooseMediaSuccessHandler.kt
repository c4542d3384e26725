/*
 * Wraps the chosen files in a result object with tempFiles and type keys. It logs the thread and
 * the data, then passes the object to onSuccess.
 */
package com.syvonix.lib.applet.api.media

import android.util.Log
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONArray
import org.json.JSONObject

internal class ChooseMediaSuccessHandler(private val types: Set<String>, private val callback: ICallback) :
    (JSONArray) -> Unit {
    override fun invoke(result: JSONArray) {
        FLog.d("MediaModule", "handleResult onSuccess thread=${Thread.currentThread().name}")
        val resultData = JSONObject().apply {
            put("tempFiles", result)
            // More than one type reports mix, otherwise the single type is used, so types must not
            // be empty here.
            put("type", if (types.size > 1) "mix" else types.elementAt(0))
        }
        Log.v("MediaModule", "resultData=$resultData")
        callback.onSuccess(resultData)
    }
}
