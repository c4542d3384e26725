/*
 * Keeps one in-memory list in front of the database cache. Once filled, it is returned for any id
 * passed to listById until remove clears it; saveAll replaces it with the given list.
 */
package com.syvonix.lib.applet.cache

import android.content.Context

/**
 * 仅用于存放List<T>元素的缓存
 */
abstract class ListCache<T>(context: Context, private val useCache: Boolean = true) : DbCache<T>(context) {

    private var cachedList: List<T>? = null

    @Synchronized
    override fun remove(id: String) {
        cachedList = null
        super.remove(id)
    }

    @Synchronized
    override fun saveAll(entity: List<T>) {
        if (useCache) {
            cachedList = entity
        }
        super.saveAll(entity)
    }

    @Synchronized
    override fun listById(id: String): List<T>? {
        if (!useCache) {
            return super.listById(id)
        }
        // A null result is not cached, so the next call reads again.
        return cachedList ?: super.listById(id).also {
            cachedList = it
        }
    }
}
