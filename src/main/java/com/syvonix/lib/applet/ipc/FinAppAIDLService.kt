/*
 * Serves the binder that applet processes call through IAppAidlServer; onBind hands the same stub
 * to every client. Applet processes first register an IFinAppCallback with IpcRegistry, which is
 * how finishRunningApplet and navigateBackApp later find them by applet id. Start results and
 * applet id changes go to FinAppClient.finAppManager. Applet starts are built from the strings
 * passed in and go to FinAppClient.appletApiManager. JSON arguments are parsed with gSon, and
 * answers go back as text through IpcCallback or ApiCallback.
 */
package com.syvonix.lib.applet.ipc

import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.os.IBinder
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.local.handler.LocalInterfaceAppletHandlerLoader
import com.syvonix.lib.applet.modules.common.mainEventRecorder as eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.userprofile.IUserProfileHandler
import com.syvonix.lib.applet.sdk.api.request.DecryptFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.LocalInterfaceFinAppletRequest
import com.syvonix.lib.applet.rest.model.UserCryptoKey
import com.syvonix.lib.applet.sdk.api.request.QrCodeFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.RemoteFinAppletRequest
import org.json.JSONObject

/**
 * The main-process service that applet processes bind to (action "$packageName.action.APP_AIDL_SERVER").
 * It keeps the list of running applets, answers their start results to FinAppManager, records
 * their events with the main process's event recorder and serves the calls their APIs make.
 */
class FinAppAIDLService : Service() {

    /**
     * Used only as the log tag of this service.
     */
    companion object {
        private const val TAG = "FinAppAIDLService"
    }

    /**
     * The intent is not read; every bind gets the one server object.
     */
    override fun onBind(intent: Intent?): IBinder = server

    /**
     * Calls from other processes run on the binder thread pool, not on the main thread, so the
     * handlers below run there.
     */
    private val server = object : IAppAidlServer.Stub() {

        // A null callback is ignored, so it is never registered.
        override fun registerCallback(callback: IFinAppCallback?) {
            callback?.let { IpcRegistry.instance.register(it) }
        }

        override fun unregisterCallback(callback: IFinAppCallback?) {
            callback?.let { IpcRegistry.instance.unregister(it) }
        }

        // Returns null when no transition is set. The back pair comes from anim.reverse(), and the
        // four values go back as a map because the result crosses processes.
        override fun getActivityTransitionAnim(): Map<*, *>? {
            val anim = IpcLauncher.instance.activityTransitionAnim ?: return null
            val back = anim.reverse()
            return hashMapOf(
                "toFrontEnterAnim" to anim.enterAnim,
                "toFrontExitAnim" to anim.exitAnim,
                "toBackEnterAnim" to back.enterAnim,
                "toBackExitAnim" to back.exitAnim
            )
        }

        // Only logs the click; nothing else in this process acts on it.
        override fun onNavigationBarCloseButtonClicked(appId: String?) {
            FLog.d(TAG, "close button clicked: $appId")
        }

        override fun onAppletSuccess(appId: String) {
            FinAppClient.finAppManager?.onAppletSuccess(appId)
        }

        // isCancel is not passed on, so a cancelled start reaches the manager as a load failure
        // with code and message.
        override fun onAppFailure(isCancel: Boolean, appId: String, code: Int, message: String) {
            FinAppClient.finAppManager?.onAppletLoadFail(appId, code, message)
        }

        // Passes the code id and the applet id to the manager; nothing happens when no manager is
        // set.
        override fun updateAppletId(codeId: String, appId: String) {
            FinAppClient.finAppManager?.updateAppletId(codeId, appId)
        }

        // An unknown applet id finds no entry and changes nothing.
        override fun finishRunningApplet(appId: String) {
            // The applet no longer counts as running: its next start opens it anew.
            IpcRegistry.instance.findByAppId(appId)?.let { IpcRegistry.instance.unregister(it.callback) }
        }

        override fun checkLicenseConfig(apiServer: String, callback: ApiCallback) {
            FinAppClient.finAppManager?.checkLicenseConfig(apiServer, callback)
        }

        // The handler class comes from the config. Gson returns null for null JSON, so a missing
        // info fails with -1 and a null message, just as a missing handler does.
        override fun getUserProfile(appId: String?, finAppInfoJson: String?, callback: IpcCallback) {
            val handler = IUserProfileHandler.getInstance(FinAppClient.finAppConfig?.getUserProfileHandlerClass)
            val info = gSon.fromJson(finAppInfoJson, FinAppInfo::class.java)
            if (handler == null || info == null) {
                callback.onFailure(-1, null)
                return
            }
            handler.getUserProfileWithAppletInfo(applicationContext, info, object : IUserProfileHandler.UserProfileCallback {
                override fun onSuccess(result: JSONObject) {
                    // The profile goes back as JSON text, since the IPC callback carries strings.
                    callback.onSuccess(result.toString())
                }

                override fun onError(msg: String) {
                    callback.onFailure(-1, msg)
                }
            })
        }

        override fun getLatestUserKey(finAppInfoJson: String?, callback: IpcCallback) {
            val handler = LocalInterfaceAppletHandlerLoader.load(FinAppClient.finAppConfig?.localInterfaceAppletHandlerClass)
            val info = gSon.fromJson(finAppInfoJson, FinAppInfo::class.java)
            if (handler == null || info == null) {
                callback.onFailure(-1, "no local interface applet handler")
                return
            }
            // A null key is reported as a failure; a key that is present is sent back serialized
            // with gSon.
            handler.getLatestUserKey(applicationContext, info, object : FinCallback<UserCryptoKey?> {
                override fun onSuccess(result: UserCryptoKey?) {
                    if (result == null) callback.onFailure(-1, "user key is null") else callback.onSuccess(gSon.toJson(result))
                }

                override fun onError(code: Int, error: String?) {
                    callback.onFailure(code, error)
                }

                // Progress is dropped; IpcCallback has only success and failure.
                override fun onProgress(status: Int, info: String?) {
                }
            })
        }

        // This and the three calls below answer each request with code -1 and a fixed message.
        override fun getUserInfo(callback: ApiCallback) {
            callback.onError(-1, "no user info handler")
        }

        override fun shareAppMessage(params: String?, bitmap: Bitmap?, callback: ApiCallback) {
            callback.onError(-1, "no share handler")
        }

        override fun onRegisteredMoreMenuItemClicked(appId: String?, path: String?, menuId: String?, params: String?, bitmap: Bitmap?, callback: ApiCallback) {
            callback.onError(-1, "no more menu handler")
        }

        override fun requestJssdkConfig(params: String?, callback: IpcCallback) {
            callback.onFailure(-1, "no jssdk config handler")
        }

        override fun navigateToAppByQrCode(qrCode: String, isSingleTask: Boolean, isSingleProcess: Boolean) {
            val request = QrCodeFinAppletRequest(qrCode).setSingleTask(isSingleTask).setSingleProcess(isSingleProcess)
            // The caller passes no callback, so the start result is not returned to it.
            FinAppClient.appletApiManager.startApplet(applicationContext, request, null)
        }

        override fun navigateBackApp(appId: String?, extraData: String?, toAppId: String?) {
            // A null toAppId and an applet with no registered callback both end the call here.
            val call = toAppId?.let { IpcRegistry.instance.findByAppId(it) } ?: return
            call.callback.moveTaskToFront()
        }

        override fun navigateToApp(requestType: String?, appId: String, startParams: String?, extraData: Map<*, *>?, isSingleTask: Boolean, isSingleProcess: Boolean, isForceUpdate: Boolean, callback: ApiCallback?) {
            // The API server is the first store's; with no stores configured it is an empty
            // string. fromAppId is passed as null.
            val apiServer = FinAppClient.finAppConfig?.finStoreConfigs?.firstOrNull()?.apiServer.orEmpty()
            navigateToAppWithApiServer(requestType, apiServer, appId, startParams, null, extraData, isSingleTask, isSingleProcess, isForceUpdate, callback)
        }

        /** Starts [appId] from [apiServer] as the same kind of request the calling applet was opened with. */
        override fun navigateToAppWithApiServer(requestType: String?, apiServer: String, appId: String, startParams: String?, fromAppId: String?, extraData: Map<*, *>?, isSingleTask: Boolean, isSingleProcess: Boolean, isForceUpdate: Boolean, callback: ApiCallback?) {
            // A null startParams string gives null params.
            val params = gSon.fromJson(startParams, FinAppInfo.StartParams::class.java)
            // Only a LOCAL_INTERFACE request type carries extraData and the force update flag. Any
            // other type, and a null type, becomes a remote request. The cast assumes the map's
            // keys are strings.
            @Suppress("UNCHECKED_CAST")
            val request = if (requestType == IFinAppletRequest.Type.LOCAL_INTERFACE.name) {
                LocalInterfaceFinAppletRequest(apiServer, appId).setStartParams(params).setExtraData(extraData as Map<String, Any>?).setForceUpdate(isForceUpdate)
            } else {
                RemoteFinAppletRequest(apiServer, appId).setStartParams(params)
            }
            // fromAppId is set on both kinds of request.
            request.fromAppId = fromAppId
            request.setSingleTask(isSingleTask).setSingleProcess(isSingleProcess)
            // The start result is relayed to the caller's callback when one was passed.
            FinAppClient.appletApiManager.startApplet(applicationContext, request, object : FinCallback<String> {
                override fun onSuccess(result: String?) {
                    callback?.onSuccess(result)
                }

                override fun onError(code: Int, error: String?) {
                    callback?.onError(code, error)
                }

                // Progress is not relayed; ApiCallback gets only the final result.
                override fun onProgress(status: Int, info: String?) {
                }
            })
        }

        override fun goToApp(appId: String?, info: String, isSingleTask: Boolean, isSingleProcess: Boolean, isForceUpdate: Boolean) {
            // Only info and the two task flags shape the request, and the start is made without a
            // callback.
            val request = DecryptFinAppletRequest(info).setSingleTask(isSingleTask).setSingleProcess(isSingleProcess)
            FinAppClient.appletApiManager.startApplet(applicationContext, request, null)
        }

        // The applet process's event recorder forwards each event here under these names; the
        // main process's recorder stores and uploads it.

        override fun sendAppLaunchInfo(appId: String, appVersion: String, sequence: Int, isGray: Boolean, frameworkVersion: String, groupId: String, apiServer: String, startTime: String, eventId: String, duration: Long, from: Int) =
            eventRecorder.updateEventDetailed(appId, appVersion, sequence, isGray, frameworkVersion, groupId, apiServer, startTime, eventId, duration, from)

        // Each of these methods returns what its recorder method returns. Arguments go across in
        // the order received, so the recorder method's parameter order must match the AIDL
        // method's order.
        override fun sendPageLoadInfo(appId: String, appVersion: String, sequence: Int, isGray: Boolean, frameworkVersion: String, groupId: String, apiServer: String, startTime: String, eventId: String, duration: Long, page: String, reportEveryTime: Int) =
            eventRecorder.insertEventNamed(appId, appVersion, sequence, isGray, frameworkVersion, groupId, apiServer, startTime, eventId, duration, page, reportEveryTime)

        // This one passes both start and stop together with duration, in that order.
        override fun sendPageDurationInfo(appId: String, appVersion: String, sequence: Int, isGray: Boolean, frameworkVersion: String, groupId: String, apiServer: String, start: Long, stop: Long, duration: Long, page: String, reportEveryTime: Int) =
            eventRecorder.insertEventExtended(appId, appVersion, sequence, isGray, frameworkVersion, groupId, apiServer, start, stop, duration, page, reportEveryTime)

        // The failure's timestamp and duration arrive as separate values, followed by the path.
        override fun sendLaunchFailInfo(appId: String, appVersion: String, sequence: Int, isGray: Boolean, frameworkVersion: String, groupId: String, apiServer: String, timestamp: Long, duration: Long, path: String, reportEveryTime: Int) =
            eventRecorder.insertEventWithTimes(appId, appVersion, sequence, isGray, frameworkVersion, groupId, apiServer, timestamp, duration, path, reportEveryTime)

        override fun sendAppOpenInfo(appId: String, appVersion: String, sequence: Int, isGray: Boolean, frameworkVersion: String, groupId: String, apiServer: String, startTime: Long, from: Int) =
            eventRecorder.updateEvent(appId, appVersion, sequence, isGray, frameworkVersion, groupId, apiServer, startTime, from)

        override fun sendBootServiceInfo(appId: String, appVersion: String, sequence: Int, isGray: Boolean, frameworkVersion: String, groupId: String, apiServer: String, startTime: Long, result: Int) =
            eventRecorder.insertEvent(appId, appVersion, sequence, isGray, frameworkVersion, groupId, apiServer, startTime, result)

        // This call carries the most fields: service type, background time, event id and screen
        // state all follow the start time.
        override fun sendScreenLockInfo(appId: String, appVersion: String, sequence: Int, isGray: Boolean, frameworkVersion: String, groupId: String, apiServer: String, startTime: Long, serviceType: String, lockBackgroundTime: Long, eventId: String, screenState: String, reportEveryTime: Int) =
            eventRecorder.insertEventFull(appId, appVersion, sequence, isGray, frameworkVersion, groupId, apiServer, startTime, serviceType, lockBackgroundTime, eventId, screenState, reportEveryTime)

        override fun sendPageCostInfo(appId: String, appVersion: String, sequence: Int, isGray: Boolean, frameworkVersion: String, groupId: String, apiServer: String, page: String, cost: Long, reportEveryTime: Int) =
            eventRecorder.insertEventWithOptions(appId, appVersion, sequence, isGray, frameworkVersion, groupId, apiServer, page, cost, reportEveryTime)

        // The update time and result are handed to deleteEvent under that name.
        override fun sendAppUpdateInfo(appId: String, appVersion: String, sequence: Int, isGray: Boolean, frameworkVersion: String, groupId: String, apiServer: String, updateTime: Long, updateResult: Int) =
            eventRecorder.deleteEvent(appId, appVersion, sequence, isGray, frameworkVersion, groupId, apiServer, updateTime, updateResult)

        override fun saveSimpleEvent(appId: String, appVersion: String, sequence: Int, isGray: Boolean, frameworkVersion: String, groupId: String, apiServer: String, start: Long, from: Int) =
            eventRecorder.replaceEvent(appId, appVersion, sequence, isGray, frameworkVersion, groupId, apiServer, start, from)

        override fun saveEvent(appId: String, appVersion: String, sequence: Int, isGray: Boolean, frameworkVersion: String, groupId: String, apiServer: String, start: Long, event: String, from: Int) =
            eventRecorder.insertEventWithSource(appId, appVersion, sequence, isGray, frameworkVersion, groupId, apiServer, start, event, from)

        // This call and updateFullEvent take the same arguments and differ only in the recorder
        // method they reach.
        override fun saveFullEvent(appId: String, appVersion: String, sequence: Int, isGray: Boolean, frameworkVersion: String, groupId: String, apiServer: String, page: String, event: String, start: Long, end: Long, from: Int) =
            eventRecorder.insertEventTimed(appId, appVersion, sequence, isGray, frameworkVersion, groupId, apiServer, page, event, start, end, from)

        override fun updateFullEvent(appId: String, appVersion: String, sequence: Int, isGray: Boolean, frameworkVersion: String, groupId: String, apiServer: String, page: String, event: String, start: Long, end: Long, from: Int) =
            eventRecorder.updateEventTimed(appId, appVersion, sequence, isGray, frameworkVersion, groupId, apiServer, page, event, start, end, from)

        override fun saveTimedEvent(appId: String, appVersion: String, sequence: Int, isGray: Boolean, frameworkVersion: String, groupId: String, apiServer: String, type: String, functionName: String, start: Long, from: Int) =
            eventRecorder.insertEventDetailed(appId, appVersion, sequence, isGray, frameworkVersion, groupId, apiServer, type, functionName, start, from)

        // Unlike saveTimedEvent, this call carries no functionName; type is followed directly by
        // start.
        override fun updateTimedEvent(appId: String, appVersion: String, sequence: Int, isGray: Boolean, frameworkVersion: String, groupId: String, apiServer: String, type: String, start: Long, from: Int) =
            eventRecorder.updateEventWithSource(appId, appVersion, sequence, isGray, frameworkVersion, groupId, apiServer, type, start, from)
    }
}
