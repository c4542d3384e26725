/*
 * Gson-mapped channel entry of a message template; TemplateInfo.updateAuthResult reads
 * channelStatus 1 as accept and 2 as reject.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

data class TemplateChannelInfo(
        @SerializedName("channelCode")
        val channelCode: String,
        @SerializedName("channelName")
        val channelName: String,
        @SerializedName("channelStatus")
        var channelStatus: Int,
        @SerializedName("updateTime")
        var updateTime: Long
)
