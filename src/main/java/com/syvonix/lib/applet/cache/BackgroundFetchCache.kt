/*
 * Keeps background fetch data per directory, keyed by the id that createId builds from the fetch
 * type. get wraps its argument in createId the same way, so callers pass the raw fetch type;
 * remove is not wrapped and takes the built id.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.db.entity.BackgroundFetchData

internal class BackgroundFetchCache(
    private val directory: String,
    context: Context,
    useCache: Boolean
) : MemoryCache<BackgroundFetchData>(context, useCache) {

    override fun getEntityKey(entity: BackgroundFetchData): String {
        return BackgroundFetchData.createId(entity.fetchType)
    }

    override fun getStorePath(): String {
        return "/backgroundfetch/$directory"
    }

    override fun get(id: String): BackgroundFetchData? {
        return super.get(BackgroundFetchData.createId(id))
    }

    override fun deserialize(content: String): BackgroundFetchData? {
        return gson.fromJson(content, BackgroundFetchData::class.java)
    }
}
