package com.syvonix.lib.applet.utils

import android.content.Context
import android.net.Uri
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.config.AppConfig
import java.io.File

/**
 * Temporary files of an applet and the finfile URLs the applet reads them by.
 */
object FinFileResourceUtil {

    private const val TEMP_FILE_PREFIX = "tmp_"

    /**
     * "finfile://<name>" for a temporary file made by [getTempFinFile], with [params] as the query;
     * for example "finfile://tmp_1_a.tmp?offset=0&frameSize=4096".
     */
    fun createTempUrl(file: File, vararg params: Pair<String, String>): String {
        val url = "finfile://${file.name}"
        if (params.isEmpty()) {
            return url
        }
        return params.joinToString("&", "$url?") { (key, value) -> "${Uri.encode(key)}=${Uri.encode(value)}" }
    }

    /**
     * The file "tmp_<fileName>" in the applet's temp directory, which "finfile://tmp_<fileName>"
     * resolves to. The file itself is not created.
     */
    fun getTempFinFile(context: Context, appConfig: AppConfig, fileName: String): File {
        val tempDir = AppletTempDirProvider.createByAppConfig(context, appConfig).getDirForWrite()
        return File(tempDir, TEMP_FILE_PREFIX + fileName)
    }
}
