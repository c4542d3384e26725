/*
 * Caches privacy settings per applet id, both in memory and as encrypted files under
 * /privacysetting. The memory layer is always on, because the default flag is kept.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.rest.model.PrivacySetting

class PrivacySettingCache(
    context: Context
) : MemoryCache<PrivacySetting>(context) {

    override fun getEntityKey(entity: PrivacySetting): String {
        return entity.appId
    }

    override fun getStorePath(): String {
        return "/privacysetting"
    }

    override fun deserialize(content: String): PrivacySetting? {
        return gson.fromJson(content, PrivacySetting::class.java)
    }
}
