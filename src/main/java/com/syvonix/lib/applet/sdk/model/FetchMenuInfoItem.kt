/*
 * Menu entry read by Gson from JSON keys of the same names; every field is nullable, so a missing
 * key leaves it null.
 */
package com.syvonix.lib.applet.sdk.model

import com.google.gson.annotations.SerializedName

data class FetchMenuInfoItem(@SerializedName("id") val id: String?, @SerializedName("name") val name: String?,
                             @SerializedName("image") val image: String?, @SerializedName("darkImage") val darkImage: String?,
                             @SerializedName("isBuiltin") val isBuiltin: Boolean?
)
