/*
 * Stores applets as encrypted files with an optional memory layer, separated by applet type. A
 * release applet, or one whose type text is null or empty, gets no sub key and sits directly under
 * the store path. Any other type becomes both a sub folder and a memory-key prefix.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.store.FinAppletType

/**
 * 小程序相关本地存储引擎
 */
internal class AppletCache(context: Context, cacheEnabled: Boolean)
    : MemoryCache<FinApplet>(context, cacheEnabled) {
    override fun getEntityKey(entity: FinApplet): String {
        return entity.id
    }

    override fun getStorePath(): String {
        return "/applet"
    }

    /**
     * Stamps the last-used time before saving, so the stored file and the memory entry carry the
     * same time.
     */
    fun saveAndMarkUsed(entity: FinApplet) {
        entity.timeLastUsed = System.currentTimeMillis()
        super.save(entity)
    }

    override fun getSubKey(entity: FinApplet): String? {
        return entity.appletType.takeIf { !it.isNullOrEmpty() }
            ?.let { typeValue(FinAppletType.parse(it)) }
    }

    @Synchronized
    fun getWithType(id: String, appType: FinAppletType): FinApplet? {
        return getWithSubKey(id, typeValue(appType))
    }

    @Synchronized
    fun fetchWithType(id: String, appType: FinAppletType, reload: Boolean): FinApplet? {
        return fetch(id, typeValue(appType), reload)
    }

    @Deprecated(
        "",
        ReplaceWith("load(id, appType)")
    )
    @Synchronized
    override fun get(id: String): FinApplet? {
        return super.get(id)
    }

    override fun deserialize(content: String): FinApplet? {
        return gson.fromJson(content, FinApplet::class.java)
    }

    @Synchronized
    override fun getAll(): List<FinApplet>? {
        return super.getAll()
    }

    @Synchronized
    override fun remove(id: String) {
        super.remove(id)
    }

    /**
     * For an applet with id a1 and a non-release type, the file is /applet/<type value>/a1 and the
     * memory key is "<type value>_a1". A release applet gives /applet/a1 and the key a1.
     */
    private fun typeValue(type: FinAppletType): String? {
        return if (type != FinAppletType.RELEASE) {
            type.value
        } else {
            null
        }
    }

    @Synchronized
    override fun clearAll() {
        super.clearAll()
    }
}
