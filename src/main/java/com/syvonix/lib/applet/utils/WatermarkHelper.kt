/*
 * Builds a watermark view through an IFinWatermarkFactory whose class name comes from FinAppConfig
 * and is loaded by reflection, then posts its attachment to the page container. Nothing happens
 * when AppConfig disables watermarks or no factory class is set. Errors in loading, creating or
 * attaching are printed and swallowed.
 */
package com.syvonix.lib.applet.utils

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.IFinWatermarkFactory
import com.syvonix.lib.applet.main.host.Host

object WatermarkHelper {

    fun attachWatermark(
        host: Host?,
        activity: Activity,
        finAppInfo: FinAppInfo,
        finAppConfig: FinAppConfig,
        appConfig: AppConfig
    ) {
        if (!appConfig.enableWatermark) return

        try {
            val clazz = finAppConfig.watermarkFactoryClass ?: return
            // The factory class needs a no-argument constructor, and a class of the wrong type
            // fails as ClassCastException, caught below.
            val factory = Class.forName(clazz).newInstance() as IFinWatermarkFactory
            val layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            val watermarkView: View = factory.createWatermarkView(
                activity,
                layoutParams,
                finAppInfo,
                appConfig.watermarkExtra
            )
            val isComponent = host?.isComponent ?: false
            // Component hosts use their own hostView, other pages use the activity's content
            // frame; posting defers the attach until that view's queue runs the runnable.
            val hostView: ViewGroup = if (isComponent) {
                host!!.hostView
            } else {
                activity.findViewById(android.R.id.content)
            }
            hostView.post(WatermarkAttachRunnable(hostView, watermarkView, layoutParams, isComponent))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
