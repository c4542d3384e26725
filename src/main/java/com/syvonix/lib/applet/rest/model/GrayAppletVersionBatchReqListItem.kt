package com.syvonix.lib.applet.rest.model

/**
 * One applet of a batch gray-version request, with the host's conditions for it.
 */
data class GrayAppletVersionBatchReqListItem(
    val appId: String,
    val configs: List<GrayAppletVersionConfig>
)
