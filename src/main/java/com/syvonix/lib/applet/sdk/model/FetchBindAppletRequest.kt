/*
 * Query for bound applets, defaulting to listed applets, page one and 20 per page.
 */
package com.syvonix.lib.applet.sdk.model

data class FetchBindAppletRequest(
    var apiServer: String,
    var appClass: String,
    val appStatus: AppletStatus = AppletStatus.LISTED,
    var containForbidden: Boolean = false,
    val pageNo: Int = 1,
    val pageSize: Int = 20
)
