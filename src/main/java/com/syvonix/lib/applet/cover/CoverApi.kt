/*
 * The JS APIs of the cover views (cover-view, cover-image, scroll cover views) of the calling
 * page, the host's top page. Each page gets its CoversManager on first use: its scroll covers sit
 * over the page web view, its fixed covers in the page's cover layout. The manager answers the
 * page itself (by the call's callback id) and sends the covers' tap, scroll and load events to it.
 */
package com.syvonix.lib.applet.cover

import android.view.ViewGroup
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.PageCore
import java.util.WeakHashMap
import org.json.JSONObject

internal class CoverApi(private val host: Host) : BaseApi(host.activity) {

    private val managers = WeakHashMap<PageCore, CoversManager>()

    override fun apis(): Array<String> = arrayOf(
        "insertImageView", "insertScrollView", "insertTextView",
        "updateImageView", "updateScrollView", "updateTextView",
        "removeImageView", "removeScrollView", "removeTextView",
        "animateCoverView"
    )

    override fun invoke(event: String?, param: JSONObject?, callback: ICallback?) {
        val pageCore = host.pageStack?.currentPage?.pageCore
        if (pageCore == null) {
            callback?.onFail(apiFail(event, "no page"))
            return
        }
        val manager = managers.getOrPut(pageCore) { createManager(pageCore) }
        val params = param?.toString()
        val callbackId = callback?.event?.callbackId
        when (event) {
            "insertImageView" -> manager.insertImageView(params, callbackId)
            "insertScrollView" -> manager.insertScrollView(params, callbackId)
            "insertTextView" -> manager.insertTextView(params, callbackId)
            "updateImageView" -> manager.updateImageView(params, callbackId)
            "updateScrollView" -> manager.updateScrollView(params, callbackId)
            "updateTextView" -> manager.updateTextView(params, callbackId)
            "removeImageView" -> manager.removeImageView(params, callbackId)
            "removeScrollView" -> manager.removeScrollView(params, callbackId)
            "removeTextView" -> manager.removeTextView(params, callbackId)
            "animateCoverView" -> manager.animateCover(params, callbackId)
        }
    }

    private fun createManager(pageCore: PageCore): CoversManager {
        val scrollLayout = CoverFrameLayout(pageCore.context)
        pageCore.addView(scrollLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val fixedLayout = CoverFrameLayout(pageCore.context)
        pageCore.hostView.coverLayout.addView(
            fixedLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        return CoversManager(host, pageCore, scrollLayout, fixedLayout, emptyList())
    }
}
