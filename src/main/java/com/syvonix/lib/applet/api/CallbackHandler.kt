/*
 * The replies of the JS APIs. errMsg is "<api>:ok" on success and "<api>:fail <reason>" on failure
 * ("<api>:fail cancel" for a cancel). The helpers that are not told the API name (fail,
 * cancelAsFail, illegalDomain(url), forceCellularNetworkError) put only the reason in errMsg; the
 * callback the dispatcher hands in knows its event and completes such a text to
 * "<api>:fail <reason>" unless it already starts with "<api>:".
 *
 * The callback helpers are called both as extensions (callback.fail(msg)) and as plain functions
 * (fail(callback, msg)); the plain forms carry a JvmName so both fit in this file, and Java calls
 * the extension forms as CallbackHandlerKt.x(callback, ...).
 */
package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

fun apiMsg(msg: String?): JSONObject = JSONObject().put("errMsg", msg)

fun apiOk(event: String?): JSONObject = apiMsg("$event:ok")

fun apiOkString(event: String?): String = apiOk(event).toString()

/**
 * A success that also carries errno 0.
 */
fun apiOkWithErrNumber(event: String?): JSONObject = apiOk(event).put("errno", 0)

fun apiFail(event: String?, msg: String? = null): JSONObject =
    apiMsg(if (msg == null) "$event:fail" else "$event:fail $msg")

fun apiFail(event: String?, t: Throwable): JSONObject = apiFail(event, t.message)

fun apiFailString(event: String?, msg: String? = null): String = apiFail(event, msg).toString()

fun apiCancelString(event: String?): String = apiFailString(event, "cancel")

fun unauthorizedMsg(apiName: String?, permissions: Array<String>?): String {
    return if (permissions.isNullOrEmpty()) {
        "$apiName:fail unauthorized"
    } else {
        "$apiName:fail unauthorized ${permissions.joinToString(",")}"
    }
}

fun disableAuthorizedMsg(apiName: String?): String = "$apiName:fail unauthorized disableauthorized"

fun ICallback.fail(msg: String?) {
    onFail(apiMsg(msg))
}

@JvmName("failCall")
fun fail(callback: ICallback, msg: String?) = callback.fail(msg)

fun ICallback.cancelAsFail() {
    fail("cancel")
}

@JvmName("cancelAsFailCall")
fun cancelAsFail(callback: ICallback) = callback.cancelAsFail()

/**
 * The system permissions were not granted.
 */
fun ICallback.unauthorized(apiName: String?, permissions: Array<String>? = null) {
    onFail(apiMsg(unauthorizedMsg(apiName, permissions)))
}

fun ICallback.unauthorized(apiName: String?, permission: String) {
    unauthorized(apiName, arrayOf(permission))
}

@JvmName("unauthorizedCall")
fun unauthorized(callback: ICallback, apiName: String?, permissions: Array<String>?) =
    callback.unauthorized(apiName, permissions)

/**
 * The permissions may not be asked for any more.
 */
fun ICallback.disableAuthorized(apiName: String?) {
    onFail(apiMsg(disableAuthorizedMsg(apiName)))
}

@JvmName("disableAuthorizedCall")
fun disableAuthorized(callback: ICallback, apiName: String?) = callback.disableAuthorized(apiName)

/**
 * The user refused the applet scope.
 */
fun ICallback.authDeny(apiName: String?) {
    onFail(apiFail(apiName, "auth deny"))
}

@JvmName("authDenyCall")
fun authDeny(callback: ICallback, apiName: String?) = callback.authDeny(apiName)

/**
 * The host app supplies no implementation of the API.
 */
fun ICallback.apiUnimplemented(apiName: String?) {
    onFail(apiFail(apiName, "unimplemented"))
}

fun ICallback.illegalDomain(url: String?) {
    fail("url not in domain list, $url")
}

fun unknownHost(callback: ICallback, errMsgPrefix: String) {
    callback.onFail(apiMsg("$errMsgPrefix unknown host"))
}

fun forceCellularNetworkError(callback: ICallback) {
    callback.fail("cellular network unavailable")
}
