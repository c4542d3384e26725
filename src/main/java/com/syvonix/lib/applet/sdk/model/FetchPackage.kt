/*
 * Package descriptor read by Gson; any field whose JSON key is missing stays null.
 */
package com.syvonix.lib.applet.sdk.model

import com.google.gson.annotations.SerializedName

/**
 * Only fileUrl is a var, so it can be replaced after parsing while all other fields stay fixed.
 */
data class FetchPackage(@SerializedName("fileMd5") val fileMd5: String?, @SerializedName(
    "fileUrl"
) var fileUrl: String?, @SerializedName("filename") val filename: String?, @SerializedName(
    "ftpkgUrl"
) val ftpkgUrl: String?, @SerializedName("ftpkgSha256") val ftpkgSha256: String?, @SerializedName(
    "independent"
) val independent: Boolean?, @SerializedName("name") val name: String?, @SerializedName(
    "pages"
) val pages: List<String>?, @SerializedName("root") val root: String?
)
