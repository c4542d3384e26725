/*
 * Pairs a media URL with its FinMediaType, each read by Gson from the annotated JSON key.
 */
package com.syvonix.lib.applet.sdk.model

import com.google.gson.annotations.SerializedName

data class FinMediaInfo(

    @SerializedName("mediaType")
    val mediaType: FinMediaType,

    @SerializedName("mediaUrl")
    val mediaUrl: String
)
