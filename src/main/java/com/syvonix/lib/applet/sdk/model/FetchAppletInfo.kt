/*
 * Carries one applet's full description as parsed from JSON by Gson, with each property filled
 * from the key named in its @SerializedName. All properties except appId are nullable, so an
 * absent key reaches callers as null and must be checked before use. Gson builds nested objects
 * and lists from their declared element types, while extInfo stays a raw JsonElement whose shape
 * is left to the code that reads it.
 */
package com.syvonix.lib.applet.sdk.model

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * As a data class, its equals, hashCode and copy cover all twenty-three properties, and copy
 * shares the same list and JsonElement instances.
 */
data class FetchAppletInfo(
        @SerializedName("appId")
        val appId: String,
        @SerializedName("appName")
        val appName: String?,
        @SerializedName("appDescription")
        val appDescription: String?,
        @SerializedName("fileMd5")
        val fileMd5: String?,
        @SerializedName("packages")
        val packages: List<FetchPackage>?,
        @SerializedName("ftpkgUrl")
        val ftpkgUrl: String?,
        @SerializedName("ftpkgSha256")
        val ftpkgSha256: String?,
        @SerializedName("packageConfig")
        val packageConfig: FetchPackageConfig?,
        @SerializedName("versionDescription")
        val versionDescription: String?,
        @SerializedName("whiteListDomains")
        val whiteListDomains: List<String>?,
        @SerializedName("blackListDomains")
        val blackListDomains: List<String>?,
        @SerializedName("menuInfo")
        val menuInfo: List<FetchMenuInfoItem>?,
        @SerializedName("apiInfo")
        val apiInfo: List<FetchApi>?,
        @SerializedName("appVersion")
        val appVersion: String?,
        @SerializedName("logo")
        val logo: String?,
        @SerializedName("groupName")
        val groupName: String?,
        @SerializedName("inGrayRelease")
        val inGrayRelease: Boolean?,
        @SerializedName("wechatLoginInfo")
        val wechatLoginInfo: FetchWechatLoginInfo?,
        @SerializedName("appTag")
        val appTag: List<String>?,
        @SerializedName("extInfo")
        val extInfo: JsonElement?,
        @SerializedName("projectType")
        val projectType: Int?,
        @SerializedName("preFetchUrl")
        val preFetchUrl: String?,
        @SerializedName("backgroundFetchUrl")
        val backgroundFetchUrl: String?
)
