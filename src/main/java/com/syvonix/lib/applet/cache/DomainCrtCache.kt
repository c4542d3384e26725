/*
 * Holds domain certificate lists per organization, each under its own /domaincrt/<organId> folder.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.db.entity.DomainCrt

class DomainCrtCache(context: Context, private val organId: String) : ListCache<DomainCrt>(context) {

    /**
     * A null domain gives an empty key.
     */
    override fun getKey(entity: DomainCrt): String {
        return entity.domain.orEmpty()
    }

    override fun getStorePath(): String {
        return "/domaincrt/$organId"
    }

    override fun parseItem(content: String): DomainCrt? {
        return gson.fromJson(content, DomainCrt::class.java)
    }
}
