/*
 * Host-implemented alternative for fetching applets, with every result delivered through
 * FinCallback. An info lookup for the applet or the framework comes first, because its result
 * object is a required argument of the matching download, along with a target File. Most methods
 * take the LocalInterfaceFinAppletRequest; getLatestUserKey takes a FinAppInfo instead.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.rest.model.UserCryptoKey
import com.syvonix.lib.applet.sdk.api.request.LocalInterfaceFinAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchAppletInfo
import com.syvonix.lib.applet.sdk.model.FetchFrameworkInfo
import com.syvonix.lib.applet.sdk.model.FetchPackage
import java.io.File

interface ILocalInterfaceAppletHandler {
    fun getAppletInfo(
        context: Context,
        request: LocalInterfaceFinAppletRequest,
        callback: FinCallback<FetchAppletInfo>
    )

    fun getFrameworkInfo(
        context: Context,
        request: LocalInterfaceFinAppletRequest,
        callback: FinCallback<FetchFrameworkInfo>
    )

    /**
     * Requires the FetchAppletInfo and FetchPackage from an earlier lookup plus the destination
     * File; the String result comes back through callback.
     */
    fun downloadApplet(
        context: Context,
        request: LocalInterfaceFinAppletRequest,
        appletInfo: FetchAppletInfo,
        packageInfo: FetchPackage,
        file: File,
        callback: FinCallback<String>
    )

    fun downloadFramework(
        context: Context,
        request: LocalInterfaceFinAppletRequest,
        frameworkInfo: FetchFrameworkInfo,
        file: File,
        callback: FinCallback<String>
    )

    /**
     * navigateToMiniProgram needs only the request. The getLatestUserKey method below may deliver
     * a null UserCryptoKey.
     */
    fun navigateToMiniProgram(
        context: Context,
        request: LocalInterfaceFinAppletRequest,
        callback: FinCallback<String>
    )

    /**
     * 获取最新的加密密钥
     */
    fun getLatestUserKey(
        context: Context,
        finAppInfo: FinAppInfo,
        callback: FinCallback<UserCryptoKey?>
    )
}
