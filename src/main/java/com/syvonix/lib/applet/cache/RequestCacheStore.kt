/*
 * Keeps request caches per directory, keyed by the id that createId builds from cacheId. get and
 * remove wrap their argument in createId too, so callers pass the raw cacheId. fetch and
 * getWithSubKey are not wrapped and take the built id.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.db.entity.RequestCache

internal class RequestCacheStore(
    private val directory: String,
    context: Context,
    useCache: Boolean
) : MemoryCache<RequestCache>(context, useCache) {

    override fun getEntityKey(entity: RequestCache): String {
        return RequestCache.createId(entity.cacheId)
    }

    override fun getStorePath(): String {
        return "/requestcache/$directory"
    }

    override fun get(id: String): RequestCache? {
        return super.get(RequestCache.createId(id))
    }

    override fun deserialize(content: String): RequestCache? {
        return gson.fromJson(content, RequestCache::class.java)
    }

    override fun remove(id: String) {
        super.remove(RequestCache.createId(id))
    }
}
