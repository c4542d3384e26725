package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.utils.AppUtils
import com.syvonix.lib.applet.utils.CryptoUtil
import com.google.gson.Gson
import java.io.File

/**
 * A list store: all entities of one store live in one file at filesDir/<root><storePath>, one
 * encrypted JSON entity per line. Entities are told apart by getKey, so saving an entity whose key
 * is already stored replaces it.
 */
abstract class DbCache<T>(private val context: Context) {

    protected val gson: Gson = gSon

    abstract fun getKey(entity: T): String

    abstract fun getStorePath(): String

    abstract fun parseItem(content: String): T?

    private val file: File
        get() = File(context.filesDir, "/" + AppUtils.getDirName() + "/store" + getStorePath())

    /**
     * The id names the owner the list was stored for (the api url, the organ id, ...), which the
     * store path already holds; the whole list is returned, or null when nothing is stored yet.
     */
    @Synchronized
    open fun listById(id: String): List<T>? {
        return readAll()
    }

    @Synchronized
    open fun getAll(): List<T>? {
        return readAll()
    }

    @Synchronized
    open fun saveAll(entity: List<T>) {
        writeAll(entity)
    }

    /**
     * Adds one entity at the end of the list without reading the list back.
     */
    @Synchronized
    open fun append(entity: T) {
        val f = file
        f.parentFile?.mkdirs()
        f.appendText(encrypt(gson.toJson(entity)) + "\n")
    }

    @Synchronized
    open fun save(entity: T) {
        val key = getKey(entity)
        val list = readAll().orEmpty().filter { getKey(it) != key }
        saveAll(list + entity)
    }

    @Synchronized
    open fun remove(id: String) {
        val list = readAll() ?: return
        writeAll(list.filter { getKey(it) != id })
    }

    @Synchronized
    open fun clearAll() {
        // Goes through saveAll first so a subclass holding the list in memory drops it too.
        saveAll(emptyList())
        file.delete()
    }

    private fun readAll(): List<T>? {
        val f = file
        if (!f.isFile) {
            return null
        }
        return f.readLines()
            .filter { it.isNotBlank() }
            .mapNotNull { parseItem(decrypt(it)) }
    }

    private fun writeAll(list: List<T>) {
        val f = file
        f.parentFile?.mkdirs()
        f.writeText(list.joinToString("") { encrypt(gson.toJson(it)) + "\n" })
    }

    private fun encrypt(content: String): String {
        return CryptoUtil.CoreManagerHolder.getCoreManager().encodeContentBySM(content)
    }

    private fun decrypt(content: String): String {
        val crypt = if (content.startsWith("__&SM&__")) content else "__&SM&__$content"
        return CryptoUtil.CoreManagerHolder.getCoreManager().decodeContentBySM(crypt)
    }
}
