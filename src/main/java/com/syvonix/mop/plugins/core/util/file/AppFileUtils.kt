package com.syvonix.mop.plugins.core.util.file

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * File helpers of the plug-ins: the recorders make their temp folder and name their files after
 * the time.
 */
object AppFileUtils {

    /**
     * True when the folder exists afterwards (made here, or already there as a folder).
     */
    fun createOrExistsDir(dirPath: String?): Boolean {
        if (dirPath.isNullOrBlank()) return false
        val dir = File(dirPath)
        return if (dir.exists()) dir.isDirectory else dir.mkdirs()
    }

    fun getNowString(format: SimpleDateFormat): String = format.format(Date())
}
