/*
 * Builds a page container view from the fin_applet_component_page layout and puts a single
 * PageCore full-size inside webLayout, with pageLayout as the content view. It extends HostView
 * and also sends a "hide" page event whenever the container is hidden.
 */
package com.syvonix.lib.applet.page

import android.support.v4.app.FragmentActivity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.WebApisManager
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.service.ServiceEngineView

class PageContainer(
    activity: FragmentActivity,
    host: Host,
    pagePath: String,
    webApisManager: WebApisManager,
    appService: ServiceEngineView,
    openType: String
) : HostView(activity, host, pagePath, webApisManager, appService) {

    init {
        FrameLayout.inflate(context, R.layout.fin_applet_component_page, this)
        pageLayout = findViewById(R.id.pageLayout)
        webLayout = findViewById(R.id.webLayout)
        // Children of webLayout may draw outside its bounds and padding.
        webLayout.clipChildren = false
        webLayout.clipToPadding = false
        coverLayout = findViewById(R.id.coverLayout)
        // The container passes itself in two of PageCore's constructor positions, along with the
        // given open type.
        pageCore = PageCore(activity, host, appService, webApisManager, this, pagePath, openType, this, null)
        webLayout.addView(pageCore, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setContentView(pageLayout)
        // Gestures are turned off for this container.
        enableGesture = false
    }

    override fun onHide() {
        // The parent's hide handling runs before the hide page event is sent.
        super.onHide()
        sendPageEvent("hide")
    }

}
