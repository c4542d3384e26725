/*
 * Pairs each NFC failure with a numeric error code and a string resource, and builds the JSON
 * result an API call returns for it. The default buildResult passes the event and the localized
 * message, prefixed with a colon, to apiFail and then adds errCode. OK overrides this to return
 * apiOk with errCode 0.
 */
package com.syvonix.lib.applet.api.nfc

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import org.json.JSONObject

enum class NfcError(val code: Int, val messageRes: Int) {

    /**
     * OK carries no message resource (0), so it needs its own buildResult; the default one would
     * look up string id 0.
     */
    OK(0, 0) {
        override fun buildResult(context: Context, event: String): JSONObject {
            return apiOk(event).put("errCode", 0)
        }
    },

    /**
     * The codes are not in numeric order: for example USER_NOT_AUTHORIZED is 13019, yet the next
     * constant, INVALID_PARAMETER, is 13011.
     */
    NOT_SUPPORTED(13000, R.string.fin_error_nfc_not_supported),

    IS_OFF(13001, R.string.fin_error_nfc_is_off),

    UNKNOWN_ERROR(13010, R.string.fin_error_nfc_unknown),

    USER_NOT_AUTHORIZED(13019, R.string.fin_error_user_not_authorized),

    INVALID_PARAMETER(13011, R.string.fin_error_invalid_parameter),

    PARSE_NDEF_MSG_FAILED(13012, R.string.fin_error_parse_ndef_msg_failed),

    DISCOVERY_ALREADY_STARTED(13021, R.string.fin_error_nfc_discovery_already_started),

    DISCOVERY_NOT_STARTED(13018, R.string.fin_error_nfc_discovery_not_started),

    TECH_ALREADY_CONNECTED(13022, R.string.fin_error_tech_already_connected),

    TECH_NOT_CONNECTED(13023, R.string.fin_error_tech_not_connected),

    TAG_NOT_DISCOVERED(13013, R.string.fin_error_nfc_tag_not_discovered),

    INVALID_TECH(13014, R.string.fin_error_invalid_tech),

    UNAVAILABLE_TECH(13015, R.string.fin_error_unavailable_tech),

    FUNCTION_NOT_SUPPORT(13024, R.string.fin_error_function_not_support),

    SYSTEM_INTERNAL_ERROR(13017, R.string.fin_error_system_internal_error),

    CONNECT_FAIL(13016, R.string.fin_error_connect_fail);

    open fun buildResult(context: Context, event: String): JSONObject {
        return apiFail(event, ":${context.getString(messageRes)}").put("errCode", code)
    }
}
