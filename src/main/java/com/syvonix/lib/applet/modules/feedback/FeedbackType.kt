/*
 * Lists the feedback categories, each pairing a key string with a string resource for its label.
 * The first group holds problem types and the second holds report reasons. Both end in an "other"
 * entry that uses the same key.
 */
package com.syvonix.lib.applet.modules.feedback

import com.syvonix.lib.applet.R

/**
 * key is a plain string that may repeat between constants, while labelRes is a resource id for the
 * shown text.
 */
enum class FeedbackType(val key: String, val labelRes: Int) {
    CANT_OPEN_APP("cantOpenApp", R.string.fin_applet_fdbk_function_type_cantopenapp),
    APP_FALL_BACK("appFallBack", R.string.fin_applet_fdbk_function_type_appfallback),
    APP_STUCK("appStuck", R.string.fin_applet_fdbk_function_type_appstuck),
    WB_SCREE("wbScree", R.string.fin_applet_fdbk_function_type_wbscree),
    CRASH("crash", R.string.fin_applet_fdbk_function_type_crash),
    SURFACE_MIS("surfaceMis", R.string.fin_applet_fdbk_function_type_surfacemis),
    SURFACE_LOAD_SLOW("surfaceLoadSlow", R.string.fin_applet_fdbk_function_type_surfaceloadslow),
    OTHER("other", R.string.fin_applet_fdbk_function_type_other),

    /**
     * Report reasons start here and use the report_type label resources.
     */
    PORNOGRAPHIC("pornographic", R.string.fin_applet_fdbk_report_type_pornographic),
    ERR_GUIDE("errGuide", R.string.fin_applet_fdbk_report_type_errguide),
    HARASS("harass", R.string.fin_applet_fdbk_report_type_harass),
    FAKE("fake", R.string.fin_applet_fdbk_report_type_fake),
    SMEAR_CAMPAIGN("smearCampaign", R.string.fin_applet_fdbk_report_type_smearcampaign),
    INCONSISTEN_SVR("inconsistenSvr", R.string.fin_applet_fdbk_report_type_inconsistensvr),
    ILLEGAL_CRIME("illegalCrime", R.string.fin_applet_fdbk_report_type_illegalcrime),
    TORT("tort", R.string.fin_applet_fdbk_report_type_tort),
    DISINFORMATION("disinformation", R.string.fin_applet_fdbk_report_type_disinformation),
    COLL_PRI_INFO("collPriInfo", R.string.fin_applet_fdbk_report_type_collpriinfo),

    /**
     * Uses the key "other", the same as OTHER, so only the constant and its label tell the two
     * apart.
     */
    REPORT_OTHER("other", R.string.fin_applet_fdbk_report_type_other),
}
