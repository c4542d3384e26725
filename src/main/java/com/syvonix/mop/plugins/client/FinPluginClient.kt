/*
 * Exposes one process-wide plugin manager, created as a PluginManagerImpl on first access and
 * reused afterwards.
 */
package com.syvonix.mop.plugins.client

import com.syvonix.mop.plugins.manager.PluginManagerImpl
import com.syvonix.mop.plugins.sdk.api.IPluginManager

/**
 * @description 小程序插件客户端
 */
object FinPluginClient {

    /**
     * 获取小程序插件管理器
     */
    val pluginManager: IPluginManager by lazy {
        PluginManagerImpl()
    }

}
