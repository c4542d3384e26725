package com.syvonix.lib.applet.utils

import android.net.Uri
import android.provider.MediaStore

/**
 * Kinds of media that [MediaStoreUtils] inserts into the shared media collections.
 */
enum class MediaType {
    IMAGE;

    /**
     * The MediaStore collection that files of this kind are inserted into.
     */
    internal val contentUri: Uri
        get() = when (this) {
            IMAGE -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
}
