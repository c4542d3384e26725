package com.syvonix.lib.applet.modules.ext

import android.util.Base64
import java.io.File
import java.io.FileFilter

/**
 * The file's bytes as Base64 without line breaks; null when it is not a readable file.
 */
fun File.toBase64(): String? {
    if (!isFile) return null
    return Base64.encodeToString(readBytes(), Base64.NO_WRAP)
}

/**
 * Every file under this directory, at any depth, that the filter accepts. Directories themselves
 * are never returned.
 */
fun File.filterFiles(filter: FileFilter): List<File> {
    return walkTopDown().filter { it.isFile && filter.accept(it) }.toList()
}

fun deleteFiles(files: List<File>?) {
    files?.forEach { it.delete() }
}

object FileExt {

    /**
     * The extension with its dot, such as ".png", ready to append to a file name; "" when the name
     * has none.
     */
    fun getExtension(file: File): String {
        val extension = file.extension
        return if (extension.isEmpty()) "" else ".$extension"
    }
}
