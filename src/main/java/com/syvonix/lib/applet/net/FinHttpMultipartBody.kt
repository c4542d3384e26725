/*
 * Describes one file to upload as a multipart part, with an optional file name.
 */
package com.syvonix.lib.applet.net

import java.io.File

class FinHttpMultipartBody(
    /**
     * 名字
     */
    val name: String,
    /**
     * 文件名
     */
    val fileName: String?,
    /**
     * 文件
     */
    val file: File
)
