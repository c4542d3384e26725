package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.db.entity.FinApplet

/**
 * One applet of a batch gray-version answer: the info of the version the user gets, or none when
 * the store had no version for it.
 */
data class GrayAppletVersionBatchRespItem(
    val data: FinStoreApp?
) {

    /**
     * The applet of this item, of the given type and store; null when the item holds no info.
     */
    fun toFinApplet(appletType: String, apiServer: String): FinApplet? {
        return data?.toFinApplet(null, null, null, appletType, apiServer, null)
    }
}
