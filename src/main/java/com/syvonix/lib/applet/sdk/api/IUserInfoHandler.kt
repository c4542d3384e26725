/*
 * Supplies user info asynchronously through an IAppletHandler.IAppletCallback.
 */
package com.syvonix.lib.applet.sdk.api

interface IUserInfoHandler {

    fun getUserInfo(callback: IAppletHandler.IAppletCallback)

}
