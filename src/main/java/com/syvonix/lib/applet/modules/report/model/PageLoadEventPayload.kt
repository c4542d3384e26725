/*
 * Payload for page-load report events, holding the page ID, load time and applet page path.
 */
package com.syvonix.lib.applet.modules.report.model

data class PageLoadEventPayload(
    /**
     * 页面ID
     */
    private val page_id: String,
    /**
     * 页面加载时间
     */
    private val load_time: Long,
    /**
     * 小程序页面路径
     */
    private val path: String
) : EventPayload()
