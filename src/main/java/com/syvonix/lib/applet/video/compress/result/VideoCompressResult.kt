package com.syvonix.lib.applet.video.compress.result

import java.io.File

/**
 * The video file a compression wrote.
 */
class VideoCompressResult(val file: File)
