package com.syvonix.lib.applet.utils

import net.lingala.zip4j.ZipFile
import java.io.File

/**
 * Extracts zip archives, which may be protected with a password.
 */
object JarClient {

    /**
     * Extracts every entry of [zip] into [dest], creating [dest] if needed. The password is only
     * used for encrypted entries, so a plain archive extracts with any password. Runs on the
     * calling thread and reports through [listener] before returning.
     */
    fun unzip(zip: String, dest: String, password: String, listener: UnzipCallback) {
        try {
            val zipFile = File(zip)
            if (!zipFile.exists()) {
                listener.onFailure("zip file not exists: $zip")
                return
            }
            File(dest).mkdirs()
            ZipFile(zipFile, password.toCharArray()).use { it.extractAll(dest) }
        } catch (e: Exception) {
            e.printStackTrace()
            listener.onFailure(e.message ?: e.toString())
            return
        }
        listener.onSuccess()
    }
}
