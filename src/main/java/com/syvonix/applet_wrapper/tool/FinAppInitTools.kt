/*
 * Sets up the applet SDK: builds one store configuration, a UI configuration and a Chinese locale
 * into a FinAppConfig, switches applet activity transitions to NoneAnim, grants the map plugin's
 * privacy consents when that plugin class is present, then calls FinAppClient.init. Work stops at
 * once inside the SDK's own applet process, so setup runs only in the host process. The optional
 * callbacks are forwarded from the SDK's success and error results, without the code or message.
 */
package com.syvonix.applet_wrapper.tool

import android.app.Application
import android.content.Context

import com.syvonix.applet_wrapper.ui.view.CustomLoadingPage
import com.syvonix.lib.applet.anim.NoneAnim
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.FinCallback

import java.util.Locale

object FinAppInitTools {

    /**
     *  初始化FinClip sdk
     */
    fun initFinSDK(application: Application, onSuccess: (() -> Unit)? = null, onError: (() -> Unit)? = null) {
        // 在非主进程中，返回。如 xxxx.mop
        if (FinAppClient.isFinAppProcess(application)) {
            return
        }

        //初始化默认配置
        val finStoreConfig = FinStoreConfig(
            "YOUR_SDK_KEY", "YOUR_SDK_SECRET",
            "https://api.finclip.com", "",
            "/api/v1/mop/", "", "SM",
        ).apply {
            enablePreloadFramework = false
        }
        val finStoreConfigs = listOf(finStoreConfig)
        // Both sides are literals that differ, so this comparison is false and Locale.CHINESE is
        // used.
        val defaultLocale = if ("zh-CN" == "en") {
            Locale.ENGLISH
        } else {
            Locale.CHINESE
        }
        val uiConfig = FinAppConfig.UIConfig().apply {
            hideTransitionCloseButton = true
            loadingLayoutCls = CustomLoadingPage::class.java
        }
        val finAppConfig = FinAppConfig.Builder()
                .setFinStoreConfigs(finStoreConfigs)
                .setUiConfig(uiConfig)
                .setLocale(defaultLocale)
                .build()
        FinAppClient.appletApiManager.setActivityTransitionAnim(NoneAnim)

        //设置隐私合规（地图插件不存在时跳过）
        try {
            // Only a missing plugin class is caught; if the class exists but lacks either method,
            // or a method throws, the exception leaves initFinSDK and FinAppClient.init is never
            // reached.
            val mapSdkInitializer = Class.forName("com.syvonix.mop.plugins.maps.map.MapSDKInitializer")
            mapSdkInitializer.getMethod(
                "setAMapPrivacy", Context::class.java, Boolean::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType
            ).invoke(null, application, true, true, true)
            mapSdkInitializer.getMethod(
                "setAMapLocationPrivacy", Context::class.java, Boolean::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType
            ).invoke(null, application, true, true, true)
        } catch (e: ClassNotFoundException) {
        }

        // Both callbacks default to null, so a caller such as App.onCreate gets no notice of the
        // result; progress reports are dropped.
        FinAppClient.init(application, finAppConfig, object : FinCallback<Any> {
            override fun onSuccess(result: Any?) {
                onSuccess?.invoke()
            }

            override fun onError(code: Int, error: String?) {
                onError?.invoke()
            }

            override fun onProgress(status: Int, info: String?) {
            }
        })
    }
}
