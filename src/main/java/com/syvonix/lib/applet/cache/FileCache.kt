/*
 * Persists entities as encrypted JSON files under the app's files directory. The path is root,
 * then the subclass's store path, then an optional sub-key folder, with the entity key as the file
 * name. Saving goes serialize, encrypt, write; reading goes read, decrypt, deserialize, and yields
 * null when the file is missing. Subclasses supply the key, store path and parser, while getAll
 * and remove walk every sub folder.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.utils.AppUtils
import com.syvonix.lib.applet.utils.CryptoUtil
import com.syvonix.lib.applet.utils.FileUtils
import com.google.gson.Gson
import java.io.File

abstract class FileCache<T>(private val context: Context) {
  abstract fun deserialize(content: String): T?

  abstract fun getEntityKey(entity: T): String

  protected val gson: Gson = gSon

  abstract fun getStorePath(): String

  /**
   * Computed once per instance, on first use.
   */
  protected val root: String by lazy(RootPathProvider)

  open fun getSubKey(entity: T): String? {
    return null
  }

  @Synchronized
  protected fun encrypt(content: String): String {
    return CryptoUtil.CoreManagerHolder.getCoreManager().encodeContentBySM(content)
  }

  @Synchronized
  open fun get(id: String): T? {
    // An empty id returns null without touching disk; getWithSubKey has no such check.
    return if (id.isEmpty()) null else readEntity(getFile(id, null))
  }

  @Synchronized
  open fun getWithSubKey(id: String, subKey: String?): T? {
    return readEntity(getFile(id, subKey))
  }

  @Synchronized
  open fun clearAll() {
    val file = File(context.filesDir, root + getStorePath())
    if (!file.isDirectory) {
      return
    }
    FileUtils.deleteFileOrDirectory(file.absolutePath)
  }

  @Synchronized
  open fun save(entity: T) {
    val key = getEntityKey(entity)
    val subKey = getSubKey(entity)
    // For key k and no sub key the file is filesDir + root + storePath + /k. A later save with the
    // same key and sub key overwrites it.
    val file = getFile(key, subKey)
    ensureFile(file)
    val json = encrypt(serialize(entity))
    file.writeText(json)
  }

  private fun readEntity(file: File): T? {
    // A directory at the file's path also counts as missing.
    return if (!file.exists() || file.isDirectory)
      null
    else
      deserialize(decrypt(file.readText()))
  }

  @Synchronized
  open fun getAll(): List<T>? {
    val result = mutableListOf<T>()
    val file = File(context.filesDir, root + getStorePath())
    if (!file.isDirectory) {
      return null
    }
    fun parseFiles(dir: File) {
      dir.listFiles()?.let {
        for (f in it) {
          if (f.isDirectory) {
            parseFiles(f)
          } else {
            readEntity(f)?.also { entity ->
              result.add(entity)
            }
          }
        }
      }
    }
    parseFiles(file)
    return result
  }

  open fun serialize(entity: T): String {
    return gson.toJson(entity)
  }

  @Synchronized
  open fun remove(id: String) {
    val file = File(context.filesDir, root + getStorePath())
    if (!file.isDirectory) {
      return
    }
    // Deletes every file named exactly id in any sub folder, so one call removes the entity under
    // all of its sub keys.
    FileNameDeleter(id).deleteMatching(file)
  }

  private class FileNameDeleter(private val name: String) {

    fun deleteMatching(dir: File) {
      dir.listFiles()?.let {
        for (f in it) {
          if (f.isDirectory) {
            deleteMatching(f)
          } else if (f.name == name) {
            f.delete()
          }
        }
      }
    }
  }

  protected fun getFile(
    id: String,
    subKey: String? = null
  ): File {
    val file = File(
      context.filesDir,
      root + "/" + buildPath(id, subKey)
    )
    return file
  }

  protected fun ensureFile(file: File) {
    file.parentFile?.also {
      if (!it.exists()) {
        file.parentFile?.mkdirs()
      }
    }
    if (!file.exists()) {
      file.createNewFile()
    }
  }

  private fun buildPath(
    id: String,
    subKey: String?
  ): String {
    return if (subKey.isNullOrEmpty()) {
      "${getStorePath()}/$id"
    } else {
      "${getStorePath()}/$subKey/$id"
    }
  }

  @Synchronized
  protected fun decrypt(content: String): String {
    // Content lacking the marker prefix gets it added, so the decoder always receives prefixed
    // input.
    val crypt = if (content.startsWith("__&SM&__")) content else "__&SM&__".plus(
        content
    )
    return CryptoUtil.CoreManagerHolder.getCoreManager().decodeContentBySM(crypt)
  }

  private object RootPathProvider : Function0<String> {
    override fun invoke(): String {
      return "/" + AppUtils.getDirName() + "/store"
    }
  }
}
