/*
 * Package loading settings read from JSON; each field is null when its key is absent.
 */
package com.syvonix.lib.applet.sdk.model

import com.google.gson.annotations.SerializedName

data class FetchPackageConfig(@SerializedName("isLazyLoading") val isLazyLoading: Boolean?, @SerializedName(
    "entryPagePath"
) val entryPagePath: String?
)
