package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.syvonix.lib.applet.client.FinAppInfo

/**
 * The host's watermark (its class is named by FinAppConfig.watermarkFactoryClass): makes the view
 * laid over the applet, sized by the given layout params.
 */
interface IFinWatermarkFactory {

    /**
     * extra is the applet's own watermark setting, passed on unread.
     */
    fun createWatermarkView(
        context: Context,
        layoutParams: ViewGroup.LayoutParams,
        finAppInfo: FinAppInfo,
        extra: Map<String, Any>?
    ): View
}
