/*
 * Picks the page whose title matches from a JSON array of pages and connects to it as a runtime
 * channel on the main thread.
 */
package com.syvonix.lib.applet.remotedebug

import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.utils.MainHandler
import org.json.JSONArray
import org.json.JSONException

/**
 *  @Description 远程调试-页面列表回调
 **/
class PageListCallback(private val title: String) : FinSimpleCallback<String>() {
    override fun onSuccess(result: String) {
        // 拿到 title 对应的页面，连接它的 id
        val pages = try {
            // Text that is not a JSON array ends the callback silently, with no error reported.
            JSONArray(result)
        } catch (e: JSONException) {
            return
        }
        val size = pages.length()
        for (i in 0 until size) {
            // Entries that are not JSON objects are skipped.
            val page = pages.optJSONObject(i) ?: continue
            val title = page.optString("title")
            // Example: with [{"title":"a","id":"1"},{"title":"b","id":"2"}] and title "b",
            // connectToPage gets ("runtime", "b", "2"); only the first match is used.
            if (title == this.title) {
                MainHandler.post {
                    RemoteDebugManager.connectToPage("runtime", this.title, page.optString("id"))
                }
                return
            }
        }
    }
}
