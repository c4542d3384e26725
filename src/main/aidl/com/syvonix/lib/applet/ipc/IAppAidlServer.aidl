package com.syvonix.lib.applet.ipc;

import android.graphics.Bitmap;
import com.syvonix.lib.applet.ipc.ApiCallback;
import com.syvonix.lib.applet.ipc.IFinAppCallback;
import com.syvonix.lib.applet.ipc.IpcCallback;

/** The main-process service an applet process binds to (FinAppAIDLService). */
interface IAppAidlServer {
    void registerCallback(IFinAppCallback callback);
    void unregisterCallback(IFinAppCallback callback);
    Map getActivityTransitionAnim();
    void onNavigationBarCloseButtonClicked(String appId);
    void onAppletSuccess(String appId);
    void onAppFailure(boolean isCancel, String appId, int code, String message);
    void updateAppletId(String codeId, String appId);
    void finishRunningApplet(String appId);
    void checkLicenseConfig(String apiServer, ApiCallback callback);

    void getUserProfile(String appId, String finAppInfoJson, IpcCallback callback);
    void getUserInfo(ApiCallback callback);
    void shareAppMessage(String params, in Bitmap bitmap, ApiCallback callback);
    void onRegisteredMoreMenuItemClicked(String appId, String path, String menuId, String params, in Bitmap bitmap, ApiCallback callback);
    void requestJssdkConfig(String params, IpcCallback callback);
    void navigateToAppByQrCode(String qrCode, boolean isSingleTask, boolean isSingleProcess);
    void navigateBackApp(String appId, String extraData, String toAppId);

    void sendAppLaunchInfo(String appId, String appVersion, int sequence, boolean isGray, String frameworkVersion, String groupId, String apiServer, String startTime, String eventId, long duration, int from);
    void sendPageLoadInfo(String appId, String appVersion, int sequence, boolean isGray, String frameworkVersion, String groupId, String apiServer, String startTime, String eventId, long duration, String page, int reportEveryTime);
    void sendPageDurationInfo(String appId, String appVersion, int sequence, boolean isGray, String frameworkVersion, String groupId, String apiServer, long start, long stop, long duration, String page, int reportEveryTime);
    void sendLaunchFailInfo(String appId, String appVersion, int sequence, boolean isGray, String frameworkVersion, String groupId, String apiServer, long timestamp, long duration, String path, int reportEveryTime);
    void sendAppOpenInfo(String appId, String appVersion, int sequence, boolean isGray, String frameworkVersion, String groupId, String apiServer, long startTime, int from);
    void sendBootServiceInfo(String appId, String appVersion, int sequence, boolean isGray, String frameworkVersion, String groupId, String apiServer, long startTime, int result);
    void sendScreenLockInfo(String appId, String appVersion, int sequence, boolean isGray, String frameworkVersion, String groupId, String apiServer, long startTime, String serviceType, long lockBackgroundTime, String eventId, String screenState, int reportEveryTime);
    void sendPageCostInfo(String appId, String appVersion, int sequence, boolean isGray, String frameworkVersion, String groupId, String apiServer, String page, long cost, int reportEveryTime);
    void sendAppUpdateInfo(String appId, String appVersion, int sequence, boolean isGray, String frameworkVersion, String groupId, String apiServer, long updateTime, int updateResult);
    void saveSimpleEvent(String appId, String appVersion, int sequence, boolean isGray, String frameworkVersion, String groupId, String apiServer, long start, int from);
    void saveEvent(String appId, String appVersion, int sequence, boolean isGray, String frameworkVersion, String groupId, String apiServer, long start, String event, int from);
    void saveFullEvent(String appId, String appVersion, int sequence, boolean isGray, String frameworkVersion, String groupId, String apiServer, String page, String event, long start, long end, int from);
    void updateFullEvent(String appId, String appVersion, int sequence, boolean isGray, String frameworkVersion, String groupId, String apiServer, String page, String event, long start, long end, int from);
    void saveTimedEvent(String appId, String appVersion, int sequence, boolean isGray, String frameworkVersion, String groupId, String apiServer, String type, String functionName, long start, int from);
    void updateTimedEvent(String appId, String appVersion, int sequence, boolean isGray, String frameworkVersion, String groupId, String apiServer, String type, long start, int from);
    void navigateToApp(String requestType, String appId, String startParams, in Map extraData, boolean isSingleTask, boolean isSingleProcess, boolean isForceUpdate, ApiCallback callback);
    void navigateToAppWithApiServer(String requestType, String apiServer, String appId, String startParams, String fromAppId, in Map extraData, boolean isSingleTask, boolean isSingleProcess, boolean isForceUpdate, ApiCallback callback);
    void goToApp(String appId, String info, boolean isSingleTask, boolean isSingleProcess, boolean isForceUpdate);

    void getLatestUserKey(String finAppInfoJson, IpcCallback callback);
}
