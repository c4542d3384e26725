/*
 * Gson-mapped message template whose enable status and channel statuses are folded into a text
 * authResult, next to a mutable tip text field.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

data class TemplateInfo(
        @SerializedName("messageTemplateId")
        val messageTemplateId: String,
        @SerializedName("title")
        val title: String,
        @SerializedName("authorizationType")
        var authorizationType: Int,
        @SerializedName("subscribeType")
        val subscribeType: Int,
        @SerializedName("enableStatus")     // 2不能授权
        val enableStatus: Int,
        @SerializedName("channels")
        val channels: List<TemplateChannelInfo>
) {
    /**
     *  授权的结果
     */
    var authResult: String = ""

    /**
     *  授权的提示文案
     */
    var authTipText: String = ""

    /**
     * Precedence: enableStatus 2 gives "ban" even over "filter", an existing "filter" is then
     * kept, and only after that are the channel statuses checked.
     */
    fun updateAuthResult() {
        if (enableStatus == 2) {
            authResult = "ban"
            return
        }

        if (authResult == "filter") return

        if (channels.isNotEmpty()) {
            channels.find { it.channelStatus == 1 }?.run {
                authResult = "accept"
                return
            }
            // Reached only when no channel has status 1, so one accept outranks any rejects;
            // statuses [2, 1] yield "accept".
            channels.find { it.channelStatus == 2 }?.run {
                authResult = "reject"
                return
            }
            // Other statuses or an empty list clear the result, including an earlier "accept" or
            // "reject".
            authResult = ""
        } else {
            authResult = ""
        }
    }
}
