package com.syvonix.lib.applet.modules.store

import android.app.Application
import com.syvonix.lib.applet.client.FinAppConfig

/**
 * The store list: one [AppletStore] for each store config of the [FinAppConfig], in its order;
 * the first is the default store.
 */
class FinStores(application: Application, finAppConfig: FinAppConfig) {

    private val finStores: List<FinStore> = finAppConfig.finStoreConfigs.orEmpty().map {
        AppletStore(application, finAppConfig, it)
    }

    fun getFinStore(apiServer: String): FinStore? {
        return finStores.firstOrNull { it.finStoreConfig.apiServer == apiServer }
    }

    fun getDefaultFinStore(): FinStore? = finStores.firstOrNull()

    fun getFinStoreList(): List<FinStore> = finStores

    /**
     * The number of configured stores must not exceed the number the default store's licence
     * allows; without a licence no number is allowed.
     */
    fun isAppStoreNumValid(): Boolean {
        val licenseConfigManager = getDefaultFinStore()?.licenseConfigManager ?: return false
        return finStores.size <= licenseConfigManager.getAppStoreNum()
    }
}
