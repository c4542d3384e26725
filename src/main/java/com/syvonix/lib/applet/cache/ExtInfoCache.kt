/*
 * Keeps applet extra info as encrypted files keyed by entity id, with an in-memory copy when
 * cacheEnabled is true. No sub key is used, so all files sit directly under /finclipExtInfo.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.db.entity.FinAppletExtInfo

internal class ExtInfoCache(context: Context, cacheEnabled: Boolean)
    : MemoryCache<FinAppletExtInfo>(context, cacheEnabled) {

    override fun getEntityKey(entity: FinAppletExtInfo): String {
        return entity.id
    }

    override fun getStorePath(): String {
        return "/finclipExtInfo"
    }

    override fun deserialize(content: String): FinAppletExtInfo? {
        return gson.fromJson(content, FinAppletExtInfo::class.java)
    }
}
