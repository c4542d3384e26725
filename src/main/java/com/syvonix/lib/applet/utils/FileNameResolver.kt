package com.syvonix.lib.applet.utils

import java.io.File

/**
 * Works out the file a new name refers to, next to an existing file.
 */
class FileNameResolver {

    /**
     * [name] placed in [parentDir]; a [name] without an extension keeps the one of [fileName], so
     * "cover" next to "a.png" gives "cover.png". A blank [name] keeps [fileName].
     */
    fun resolve(name: String, parentDir: String?, fileName: String): File {
        if (name.isBlank()) {
            return File(parentDir, fileName)
        }
        val target = if (name.substringAfterLast('/').contains('.')) {
            name
        } else {
            name + FileUtils.getFileExtension(fileName)
        }
        return File(parentDir, target)
    }
}
