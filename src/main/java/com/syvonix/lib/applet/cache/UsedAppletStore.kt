package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.db.entity.UsedApplet

/**
 * The per-user list of opened applets: one record per applet id and user id, counting the opens.
 */
internal class UsedAppletStore(context: Context) : ListCache<UsedApplet>(context) {

    override fun getKey(entity: UsedApplet): String {
        return entity.userId + "_" + entity.id
    }

    override fun getStorePath(): String {
        return "/usedapplet"
    }

    override fun parseItem(content: String): UsedApplet? {
        return gson.fromJson(content, UsedApplet::class.java)
    }

    /**
     * Records one more open of the applet by the user (a host without a user: ""); the applet's
     * record takes the count, for the caller to save.
     */
    @Synchronized
    fun save(applet: FinApplet, userId: String?) {
        val user = userId.orEmpty()
        val old = getAll()?.find { it.id == applet.id && it.userId == user }
        applet.numberUsed = (old?.numberUsed ?: 0) + 1
        save(UsedApplet(applet.id, user, applet.numberUsed, System.currentTimeMillis()))
    }

    @Synchronized
    fun delete(predicate: (UsedApplet) -> Boolean) {
        val list = getAll() ?: return
        saveAll(list.filterNot(predicate))
    }

    @Synchronized
    fun clear() {
        clearAll()
    }
}
