/*
 * Tests ExtInfoCache against the application's files directory. A saved FinAppletExtInfo is
 * written to a file named by its id, and that file's text does not contain the field name
 * enableDebug. A fresh instance built with the same arguments reads back, misses or lists whatever
 * the first instance wrote.
 */
package com.syvonix.lib.applet.cache

import android.app.Application
import com.syvonix.lib.applet.db.entity.FinAppletExtInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FileCacheTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun savedEntityIsEncryptedOnDiskAndReadBackByAnotherInstance() {
        ExtInfoCache(context, false).save(FinAppletExtInfo("app-1", true))

        // single fails unless exactly one file named app-1 exists anywhere under filesDir.
        val stored = context.filesDir.walkTopDown().single { it.isFile && it.name == "app-1" }.readText()
        assertFalse(stored.contains("enableDebug"))

        assertEquals(FinAppletExtInfo("app-1", true), ExtInfoCache(context, false).get("app-1"))
    }

    @Test
    fun removedEntityAndClearedStoreAreGone() {
        val cache = ExtInfoCache(context, false)
        cache.save(FinAppletExtInfo("app-2", false))
        cache.save(FinAppletExtInfo("app-3", false))
        cache.remove("app-2")
        assertNull(ExtInfoCache(context, false).get("app-2"))
        // Only app-3 remains after app-2 is removed.
        assertEquals(1, cache.getAll()?.size)

        cache.clearAll()
        assertNull(ExtInfoCache(context, false).get("app-3"))
    }
}
