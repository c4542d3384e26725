/*
 * Gson-mapped pair of an authorization status code and its update time.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

data class TemplateAuthInfo(
    @SerializedName("authorizationStatus")
    var authorizationStatus: Int,
    @SerializedName("updateTime")
    var updateTime: Long
)
