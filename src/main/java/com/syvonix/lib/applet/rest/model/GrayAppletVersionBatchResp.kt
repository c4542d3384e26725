package com.syvonix.lib.applet.rest.model

/**
 * The store's answer to a batch gray-version request: one item per applet asked for.
 */
data class GrayAppletVersionBatchResp(
    val list: List<GrayAppletVersionBatchRespItem>?
)
