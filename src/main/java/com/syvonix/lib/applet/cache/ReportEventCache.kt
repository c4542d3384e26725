/*
 * Queues report events per report URL in the database cache, stored under /reportevent/<apiUrl>.
 * count holds the event total when it is known and null when it is not. listById and saveAll set
 * it from the list size, add raises it by one only if it is already known, and remove resets it to
 * null.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.modules.log.FLog

internal class ReportEventCache(
    context: Context,
    private val apiUrl: String
) : DbCache<ReportEvent>(context) {

    private var count: Int? = null

    @Synchronized
    fun add(entity: ReportEvent) {
        count = count?.let { it + 1 }
        super.append(entity)
    }

    /**
     * Every event waiting for this report URL.
     */
    fun getEvents(): List<ReportEvent>? {
        // The report URL itself serves as the list id.
        return listById(apiUrl)
    }

    override fun getKey(entity: ReportEvent): String {
        return entity.id
    }

    override fun getStorePath(): String {
        return "/reportevent/$apiUrl"
    }

    @Synchronized
    override fun remove(id: String) {
        count = null
        super.remove(id)
    }

    @Synchronized
    override fun saveAll(entity: List<ReportEvent>) {
        count = entity.size
        super.saveAll(entity)
    }

    @Synchronized
    override fun listById(id: String): List<ReportEvent>? {
        return super.listById(id)
            .apply {
                count = this?.size
            }
    }

    override fun parseItem(content: String): ReportEvent? {
        // A malformed entry is logged with its raw content and yields null instead of throwing.
        return try {
            gson.fromJson(content, ReportEvent::class.java)
        } catch (e: Exception) {
            FLog.e("ReportEventStore", "convert2SingleModel error\n$content", e)
            e.printStackTrace()
            null
        }
    }

}
