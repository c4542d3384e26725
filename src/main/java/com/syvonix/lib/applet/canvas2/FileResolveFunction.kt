package com.syvonix.lib.applet.canvas2

import com.syvonix.lib.applet.utils.FileNameResolver

import java.io.File

/**
 * Resolves the given name against the file's parent directory and current name.
 */
internal class FileResolveFunction(private val name: String) : (File) -> File {
    override fun invoke(file: File): File {
        return FileNameResolver().resolve(
            name,
            file.parent,
            file.name
        )
    }
}
