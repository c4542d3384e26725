/*
 * Hooks for an applet's capsule buttons that a host can override. The close and more callbacks
 * receive small handler objects whose methods run the built-in action, so an override can fall
 * back to it. CloseButtonClickHandler forwards to AppHost, and MoreButtonClickHandler shows the
 * more menu. The defaults do nothing and register no menu items.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import android.graphics.Bitmap
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.AppPage
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuItem

/**
 * 小程序胶囊按钮点击事件
 */
open class CapsuleHandler {

    class CloseButtonClickHandler(private val appHost: AppHost) {
        fun closeApplet() {
            // Closing is delegated to AppHost as a navigation-bar close click.
            appHost.sendNavigationBarCloseClicked()
        }
    }

    class MoreButtonClickHandler(private val host: Host) {
        fun changeDefaultMoreMenuVisibility() {

            // Offline-web applets open the menu through the web view manager, and others through
            // the top page of the page stack. Nothing happens when the host is not an AppHost or
            // when the target is null.
            if (host.finAppInfo.isOfflineWeb) {
                (host as? AppHost)?.webViewManager?.showMoreMenu()
            } else {

                ((host as? AppHost)?.pageStack?.getTopPage())?.initMoreMenu()
            }

        }
    }

    /**
     * @param context
     * @param appId 当前小程序 appId
     */
    open fun getRegisteredMoreMenuItems(context: Context, appId: String): List<MoreMenuItem>? {
        // The default registers no extra menu items.
        return null
    }

    /**
     * 胶囊按钮 关闭按钮 点击事件
     */
    open fun onCloseButtonClick(context: Context, appId: String, handler: CloseButtonClickHandler) {

    }

    /**
     * 胶囊按钮 ... 按钮点击事件
     */
    open fun onMoreButtonClick(context: Context, appId: String, handler: MoreButtonClickHandler) {

    }

    /**
     * 胶囊按钮 ... 注册菜单点击事件
     */
    open fun onRegisteredMoreMenuItemClicked(
        context: Context,
        appId: String,
        path: String,
        menuItemId: String,
        appInfo: String?,
        bitmap: Bitmap?,
        callback: IAppletHandler.IAppletCallback
    ) {
    }
}
