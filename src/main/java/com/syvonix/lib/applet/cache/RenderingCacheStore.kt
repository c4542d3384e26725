/*
 * Stores rendering caches as encrypted files keyed by id under /renderingcache, with no memory
 * layer, so every get reads and decrypts the file again.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.db.entity.RenderingCache

/**
 * 渲染层缓存
 */
internal class RenderingCacheStore(
    context: Context
)
    : FileCache<RenderingCache>(context) {

    override fun getEntityKey(entity: RenderingCache): String {
        return entity.id
    }

    override fun getStorePath(): String {
        return "/renderingcache"
    }

    override fun deserialize(content: String): RenderingCache? {
        return gson.fromJson(content, RenderingCache::class.java)
    }
}
