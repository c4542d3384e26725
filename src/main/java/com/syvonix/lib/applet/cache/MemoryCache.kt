/*
 * Puts a synchronized map in front of the file cache when cacheEnabled is true. Reads check the
 * map first, fall back to the file and store what they find there. save writes to both, while
 * clear and remove empty the map before touching files. With cacheEnabled false, every call goes
 * straight to the file layer.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import java.util.Collections
import java.util.HashMap

/**
 * T 为要缓存对应的内容即数据Model
 */
abstract class MemoryCache<T>(context: Context, private val cacheEnabled: Boolean = true) : FileCache<T>(context) {

    private val memoryMap = Collections.synchronizedMap(HashMap<String, T>())

    /**
     * Sub key s and id a give "s_a". A null or blank sub key gives plain "a", the same key that
     * get and save use for entities without a sub key.
     */
    private fun buildKey(id: String, subKey: String?): String {
        return if (subKey.isNullOrBlank()) {
            id
        } else {
            "${subKey}_$id"
        }
    }

    @Synchronized
    open fun fetch(id: String, subKey: String?, reload: Boolean): T? {
        // A reload always reads from file and refreshes memory, and a missing file leaves the old
        // memory entry in place. Without a reload the cached copy for the sub key is returned.
        if (reload) {
            val fetch = super.getWithSubKey(id, subKey)
            if (fetch != null)
                memoryMap[buildKey(id, subKey)] = fetch
            return fetch
        }
        return getWithSubKey(id, subKey)
    }

    @Synchronized
    override fun getWithSubKey(id: String, subKey: String?): T? {
        if (!cacheEnabled) {
            return super.getWithSubKey(id, subKey)
        }
        return memoryMap[buildKey(id, subKey)]
            ?: super.getWithSubKey(id, subKey)?.also {
                memoryMap[buildKey(id, subKey)] = it
            }
    }

    @Synchronized
    override fun get(id: String): T? {
        if (!cacheEnabled) {
            return super.get(id)
        }
        return memoryMap[id] ?: super.get(id)?.also {
            memoryMap[id] = it
        }
    }

    @Synchronized
    override fun save(entity: T) {
        if (cacheEnabled) {
            memoryMap[buildKey(getEntityKey(entity), getSubKey(entity))] = entity
        }
        super.save(entity)
    }

    @Synchronized
    override fun clearAll() {
        memoryMap.clear()
        super.clearAll()
    }

    @Synchronized
    override fun remove(id: String) {
        // Drops every memory entry whose key contains id anywhere, which covers all sub-key
        // prefixes of that id.
        val iterator = memoryMap.iterator()
        while (iterator.hasNext()) {
            if (iterator.next().key.contains(id)) {
                iterator.remove()
            }
        }
        super.remove(id)
    }

    @Synchronized
    override fun getAll(): List<T>? {
        return super.getAll()
    }

}
