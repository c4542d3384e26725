package com.syvonix.lib.applet.utils

import android.webkit.MimeTypeMap
import okhttp3.Response

object MimeTypeUtils {

    /**
     * File extension, with its dot, for the body of [response]: taken from the Content-Type, for
     * example "image/png; charset=x" gives ".png", and else from the last path segment of the
     * request URL. Gives "" when neither names one.
     */
    @JvmStatic
    fun getFileExtension(response: Response): String {
        val mimeType = response.header("Content-Type")?.substringBefore(';')?.trim()?.lowercase()
        val fromMimeType = mimeType?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
        if (!fromMimeType.isNullOrEmpty()) {
            return ".$fromMimeType"
        }
        val segments = response.request().url().pathSegments()
        val fromPath = segments.lastOrNull()?.substringAfterLast('.', "")
        return if (fromPath.isNullOrEmpty()) "" else ".$fromPath"
    }
}
