/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.syvonix.lib.applet.ipc;
/** The main-process service an applet process binds to (FinAppAIDLService). */
public interface IAppAidlServer extends android.os.IInterface
{
  /** Default implementation for IAppAidlServer. */
  public static class Default implements com.syvonix.lib.applet.ipc.IAppAidlServer
  {
    @Override public void registerCallback(com.syvonix.lib.applet.ipc.IFinAppCallback callback) throws android.os.RemoteException
    {
    }
    @Override public void unregisterCallback(com.syvonix.lib.applet.ipc.IFinAppCallback callback) throws android.os.RemoteException
    {
    }
    @Override public java.util.Map getActivityTransitionAnim() throws android.os.RemoteException
    {
      return null;
    }
    @Override public void onNavigationBarCloseButtonClicked(java.lang.String appId) throws android.os.RemoteException
    {
    }
    @Override public void onAppletSuccess(java.lang.String appId) throws android.os.RemoteException
    {
    }
    @Override public void onAppFailure(boolean isCancel, java.lang.String appId, int code, java.lang.String message) throws android.os.RemoteException
    {
    }
    @Override public void updateAppletId(java.lang.String codeId, java.lang.String appId) throws android.os.RemoteException
    {
    }
    @Override public void finishRunningApplet(java.lang.String appId) throws android.os.RemoteException
    {
    }
    @Override public void checkLicenseConfig(java.lang.String apiServer, com.syvonix.lib.applet.ipc.ApiCallback callback) throws android.os.RemoteException
    {
    }
    @Override public void getUserProfile(java.lang.String appId, java.lang.String finAppInfoJson, com.syvonix.lib.applet.ipc.IpcCallback callback) throws android.os.RemoteException
    {
    }
    @Override public void getUserInfo(com.syvonix.lib.applet.ipc.ApiCallback callback) throws android.os.RemoteException
    {
    }
    @Override public void shareAppMessage(java.lang.String params, android.graphics.Bitmap bitmap, com.syvonix.lib.applet.ipc.ApiCallback callback) throws android.os.RemoteException
    {
    }
    @Override public void onRegisteredMoreMenuItemClicked(java.lang.String appId, java.lang.String path, java.lang.String menuId, java.lang.String params, android.graphics.Bitmap bitmap, com.syvonix.lib.applet.ipc.ApiCallback callback) throws android.os.RemoteException
    {
    }
    @Override public void requestJssdkConfig(java.lang.String params, com.syvonix.lib.applet.ipc.IpcCallback callback) throws android.os.RemoteException
    {
    }
    @Override public void navigateToAppByQrCode(java.lang.String qrCode, boolean isSingleTask, boolean isSingleProcess) throws android.os.RemoteException
    {
    }
    @Override public void navigateBackApp(java.lang.String appId, java.lang.String extraData, java.lang.String toAppId) throws android.os.RemoteException
    {
    }
    @Override public void sendAppLaunchInfo(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, java.lang.String startTime, java.lang.String eventId, long duration, int from) throws android.os.RemoteException
    {
    }
    @Override public void sendPageLoadInfo(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, java.lang.String startTime, java.lang.String eventId, long duration, java.lang.String page, int reportEveryTime) throws android.os.RemoteException
    {
    }
    @Override public void sendPageDurationInfo(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, long start, long stop, long duration, java.lang.String page, int reportEveryTime) throws android.os.RemoteException
    {
    }
    @Override public void sendLaunchFailInfo(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, long timestamp, long duration, java.lang.String path, int reportEveryTime) throws android.os.RemoteException
    {
    }
    @Override public void sendAppOpenInfo(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, long startTime, int from) throws android.os.RemoteException
    {
    }
    @Override public void sendBootServiceInfo(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, long startTime, int result) throws android.os.RemoteException
    {
    }
    @Override public void sendScreenLockInfo(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, long startTime, java.lang.String serviceType, long lockBackgroundTime, java.lang.String eventId, java.lang.String screenState, int reportEveryTime) throws android.os.RemoteException
    {
    }
    @Override public void sendPageCostInfo(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, java.lang.String page, long cost, int reportEveryTime) throws android.os.RemoteException
    {
    }
    @Override public void sendAppUpdateInfo(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, long updateTime, int updateResult) throws android.os.RemoteException
    {
    }
    @Override public void saveSimpleEvent(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, long start, int from) throws android.os.RemoteException
    {
    }
    @Override public void saveEvent(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, long start, java.lang.String event, int from) throws android.os.RemoteException
    {
    }
    @Override public void saveFullEvent(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, java.lang.String page, java.lang.String event, long start, long end, int from) throws android.os.RemoteException
    {
    }
    @Override public void updateFullEvent(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, java.lang.String page, java.lang.String event, long start, long end, int from) throws android.os.RemoteException
    {
    }
    @Override public void saveTimedEvent(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, java.lang.String type, java.lang.String functionName, long start, int from) throws android.os.RemoteException
    {
    }
    @Override public void updateTimedEvent(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, java.lang.String type, long start, int from) throws android.os.RemoteException
    {
    }
    @Override public void navigateToApp(java.lang.String requestType, java.lang.String appId, java.lang.String startParams, java.util.Map extraData, boolean isSingleTask, boolean isSingleProcess, boolean isForceUpdate, com.syvonix.lib.applet.ipc.ApiCallback callback) throws android.os.RemoteException
    {
    }
    @Override public void navigateToAppWithApiServer(java.lang.String requestType, java.lang.String apiServer, java.lang.String appId, java.lang.String startParams, java.lang.String fromAppId, java.util.Map extraData, boolean isSingleTask, boolean isSingleProcess, boolean isForceUpdate, com.syvonix.lib.applet.ipc.ApiCallback callback) throws android.os.RemoteException
    {
    }
    @Override public void goToApp(java.lang.String appId, java.lang.String info, boolean isSingleTask, boolean isSingleProcess, boolean isForceUpdate) throws android.os.RemoteException
    {
    }
    @Override public void getLatestUserKey(java.lang.String finAppInfoJson, com.syvonix.lib.applet.ipc.IpcCallback callback) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.syvonix.lib.applet.ipc.IAppAidlServer
  {
    private static final java.lang.String DESCRIPTOR = "com.syvonix.lib.applet.ipc.IAppAidlServer";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.syvonix.lib.applet.ipc.IAppAidlServer interface,
     * generating a proxy if needed.
     */
    public static com.syvonix.lib.applet.ipc.IAppAidlServer asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.syvonix.lib.applet.ipc.IAppAidlServer))) {
        return ((com.syvonix.lib.applet.ipc.IAppAidlServer)iin);
      }
      return new com.syvonix.lib.applet.ipc.IAppAidlServer.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_registerCallback:
        {
          data.enforceInterface(descriptor);
          com.syvonix.lib.applet.ipc.IFinAppCallback _arg0;
          _arg0 = com.syvonix.lib.applet.ipc.IFinAppCallback.Stub.asInterface(data.readStrongBinder());
          this.registerCallback(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_unregisterCallback:
        {
          data.enforceInterface(descriptor);
          com.syvonix.lib.applet.ipc.IFinAppCallback _arg0;
          _arg0 = com.syvonix.lib.applet.ipc.IFinAppCallback.Stub.asInterface(data.readStrongBinder());
          this.unregisterCallback(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getActivityTransitionAnim:
        {
          data.enforceInterface(descriptor);
          java.util.Map _result = this.getActivityTransitionAnim();
          reply.writeNoException();
          reply.writeMap(_result);
          return true;
        }
        case TRANSACTION_onNavigationBarCloseButtonClicked:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.onNavigationBarCloseButtonClicked(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onAppletSuccess:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.onAppletSuccess(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onAppFailure:
        {
          data.enforceInterface(descriptor);
          boolean _arg0;
          _arg0 = (0!=data.readInt());
          java.lang.String _arg1;
          _arg1 = data.readString();
          int _arg2;
          _arg2 = data.readInt();
          java.lang.String _arg3;
          _arg3 = data.readString();
          this.onAppFailure(_arg0, _arg1, _arg2, _arg3);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_updateAppletId:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          this.updateAppletId(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_finishRunningApplet:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.finishRunningApplet(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_checkLicenseConfig:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          com.syvonix.lib.applet.ipc.ApiCallback _arg1;
          _arg1 = com.syvonix.lib.applet.ipc.ApiCallback.Stub.asInterface(data.readStrongBinder());
          this.checkLicenseConfig(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getUserProfile:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          com.syvonix.lib.applet.ipc.IpcCallback _arg2;
          _arg2 = com.syvonix.lib.applet.ipc.IpcCallback.Stub.asInterface(data.readStrongBinder());
          this.getUserProfile(_arg0, _arg1, _arg2);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getUserInfo:
        {
          data.enforceInterface(descriptor);
          com.syvonix.lib.applet.ipc.ApiCallback _arg0;
          _arg0 = com.syvonix.lib.applet.ipc.ApiCallback.Stub.asInterface(data.readStrongBinder());
          this.getUserInfo(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_shareAppMessage:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          android.graphics.Bitmap _arg1;
          if ((0!=data.readInt())) {
            _arg1 = android.graphics.Bitmap.CREATOR.createFromParcel(data);
          }
          else {
            _arg1 = null;
          }
          com.syvonix.lib.applet.ipc.ApiCallback _arg2;
          _arg2 = com.syvonix.lib.applet.ipc.ApiCallback.Stub.asInterface(data.readStrongBinder());
          this.shareAppMessage(_arg0, _arg1, _arg2);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onRegisteredMoreMenuItemClicked:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          java.lang.String _arg2;
          _arg2 = data.readString();
          java.lang.String _arg3;
          _arg3 = data.readString();
          android.graphics.Bitmap _arg4;
          if ((0!=data.readInt())) {
            _arg4 = android.graphics.Bitmap.CREATOR.createFromParcel(data);
          }
          else {
            _arg4 = null;
          }
          com.syvonix.lib.applet.ipc.ApiCallback _arg5;
          _arg5 = com.syvonix.lib.applet.ipc.ApiCallback.Stub.asInterface(data.readStrongBinder());
          this.onRegisteredMoreMenuItemClicked(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_requestJssdkConfig:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          com.syvonix.lib.applet.ipc.IpcCallback _arg1;
          _arg1 = com.syvonix.lib.applet.ipc.IpcCallback.Stub.asInterface(data.readStrongBinder());
          this.requestJssdkConfig(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_navigateToAppByQrCode:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          boolean _arg1;
          _arg1 = (0!=data.readInt());
          boolean _arg2;
          _arg2 = (0!=data.readInt());
          this.navigateToAppByQrCode(_arg0, _arg1, _arg2);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_navigateBackApp:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          java.lang.String _arg2;
          _arg2 = data.readString();
          this.navigateBackApp(_arg0, _arg1, _arg2);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_sendAppLaunchInfo:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          int _arg2;
          _arg2 = data.readInt();
          boolean _arg3;
          _arg3 = (0!=data.readInt());
          java.lang.String _arg4;
          _arg4 = data.readString();
          java.lang.String _arg5;
          _arg5 = data.readString();
          java.lang.String _arg6;
          _arg6 = data.readString();
          java.lang.String _arg7;
          _arg7 = data.readString();
          java.lang.String _arg8;
          _arg8 = data.readString();
          long _arg9;
          _arg9 = data.readLong();
          int _arg10;
          _arg10 = data.readInt();
          this.sendAppLaunchInfo(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8, _arg9, _arg10);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_sendPageLoadInfo:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          int _arg2;
          _arg2 = data.readInt();
          boolean _arg3;
          _arg3 = (0!=data.readInt());
          java.lang.String _arg4;
          _arg4 = data.readString();
          java.lang.String _arg5;
          _arg5 = data.readString();
          java.lang.String _arg6;
          _arg6 = data.readString();
          java.lang.String _arg7;
          _arg7 = data.readString();
          java.lang.String _arg8;
          _arg8 = data.readString();
          long _arg9;
          _arg9 = data.readLong();
          java.lang.String _arg10;
          _arg10 = data.readString();
          int _arg11;
          _arg11 = data.readInt();
          this.sendPageLoadInfo(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8, _arg9, _arg10, _arg11);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_sendPageDurationInfo:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          int _arg2;
          _arg2 = data.readInt();
          boolean _arg3;
          _arg3 = (0!=data.readInt());
          java.lang.String _arg4;
          _arg4 = data.readString();
          java.lang.String _arg5;
          _arg5 = data.readString();
          java.lang.String _arg6;
          _arg6 = data.readString();
          long _arg7;
          _arg7 = data.readLong();
          long _arg8;
          _arg8 = data.readLong();
          long _arg9;
          _arg9 = data.readLong();
          java.lang.String _arg10;
          _arg10 = data.readString();
          int _arg11;
          _arg11 = data.readInt();
          this.sendPageDurationInfo(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8, _arg9, _arg10, _arg11);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_sendLaunchFailInfo:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          int _arg2;
          _arg2 = data.readInt();
          boolean _arg3;
          _arg3 = (0!=data.readInt());
          java.lang.String _arg4;
          _arg4 = data.readString();
          java.lang.String _arg5;
          _arg5 = data.readString();
          java.lang.String _arg6;
          _arg6 = data.readString();
          long _arg7;
          _arg7 = data.readLong();
          long _arg8;
          _arg8 = data.readLong();
          java.lang.String _arg9;
          _arg9 = data.readString();
          int _arg10;
          _arg10 = data.readInt();
          this.sendLaunchFailInfo(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8, _arg9, _arg10);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_sendAppOpenInfo:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          int _arg2;
          _arg2 = data.readInt();
          boolean _arg3;
          _arg3 = (0!=data.readInt());
          java.lang.String _arg4;
          _arg4 = data.readString();
          java.lang.String _arg5;
          _arg5 = data.readString();
          java.lang.String _arg6;
          _arg6 = data.readString();
          long _arg7;
          _arg7 = data.readLong();
          int _arg8;
          _arg8 = data.readInt();
          this.sendAppOpenInfo(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_sendBootServiceInfo:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          int _arg2;
          _arg2 = data.readInt();
          boolean _arg3;
          _arg3 = (0!=data.readInt());
          java.lang.String _arg4;
          _arg4 = data.readString();
          java.lang.String _arg5;
          _arg5 = data.readString();
          java.lang.String _arg6;
          _arg6 = data.readString();
          long _arg7;
          _arg7 = data.readLong();
          int _arg8;
          _arg8 = data.readInt();
          this.sendBootServiceInfo(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_sendScreenLockInfo:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          int _arg2;
          _arg2 = data.readInt();
          boolean _arg3;
          _arg3 = (0!=data.readInt());
          java.lang.String _arg4;
          _arg4 = data.readString();
          java.lang.String _arg5;
          _arg5 = data.readString();
          java.lang.String _arg6;
          _arg6 = data.readString();
          long _arg7;
          _arg7 = data.readLong();
          java.lang.String _arg8;
          _arg8 = data.readString();
          long _arg9;
          _arg9 = data.readLong();
          java.lang.String _arg10;
          _arg10 = data.readString();
          java.lang.String _arg11;
          _arg11 = data.readString();
          int _arg12;
          _arg12 = data.readInt();
          this.sendScreenLockInfo(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8, _arg9, _arg10, _arg11, _arg12);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_sendPageCostInfo:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          int _arg2;
          _arg2 = data.readInt();
          boolean _arg3;
          _arg3 = (0!=data.readInt());
          java.lang.String _arg4;
          _arg4 = data.readString();
          java.lang.String _arg5;
          _arg5 = data.readString();
          java.lang.String _arg6;
          _arg6 = data.readString();
          java.lang.String _arg7;
          _arg7 = data.readString();
          long _arg8;
          _arg8 = data.readLong();
          int _arg9;
          _arg9 = data.readInt();
          this.sendPageCostInfo(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8, _arg9);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_sendAppUpdateInfo:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          int _arg2;
          _arg2 = data.readInt();
          boolean _arg3;
          _arg3 = (0!=data.readInt());
          java.lang.String _arg4;
          _arg4 = data.readString();
          java.lang.String _arg5;
          _arg5 = data.readString();
          java.lang.String _arg6;
          _arg6 = data.readString();
          long _arg7;
          _arg7 = data.readLong();
          int _arg8;
          _arg8 = data.readInt();
          this.sendAppUpdateInfo(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_saveSimpleEvent:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          int _arg2;
          _arg2 = data.readInt();
          boolean _arg3;
          _arg3 = (0!=data.readInt());
          java.lang.String _arg4;
          _arg4 = data.readString();
          java.lang.String _arg5;
          _arg5 = data.readString();
          java.lang.String _arg6;
          _arg6 = data.readString();
          long _arg7;
          _arg7 = data.readLong();
          int _arg8;
          _arg8 = data.readInt();
          this.saveSimpleEvent(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_saveEvent:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          int _arg2;
          _arg2 = data.readInt();
          boolean _arg3;
          _arg3 = (0!=data.readInt());
          java.lang.String _arg4;
          _arg4 = data.readString();
          java.lang.String _arg5;
          _arg5 = data.readString();
          java.lang.String _arg6;
          _arg6 = data.readString();
          long _arg7;
          _arg7 = data.readLong();
          java.lang.String _arg8;
          _arg8 = data.readString();
          int _arg9;
          _arg9 = data.readInt();
          this.saveEvent(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8, _arg9);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_saveFullEvent:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          int _arg2;
          _arg2 = data.readInt();
          boolean _arg3;
          _arg3 = (0!=data.readInt());
          java.lang.String _arg4;
          _arg4 = data.readString();
          java.lang.String _arg5;
          _arg5 = data.readString();
          java.lang.String _arg6;
          _arg6 = data.readString();
          java.lang.String _arg7;
          _arg7 = data.readString();
          java.lang.String _arg8;
          _arg8 = data.readString();
          long _arg9;
          _arg9 = data.readLong();
          long _arg10;
          _arg10 = data.readLong();
          int _arg11;
          _arg11 = data.readInt();
          this.saveFullEvent(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8, _arg9, _arg10, _arg11);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_updateFullEvent:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          int _arg2;
          _arg2 = data.readInt();
          boolean _arg3;
          _arg3 = (0!=data.readInt());
          java.lang.String _arg4;
          _arg4 = data.readString();
          java.lang.String _arg5;
          _arg5 = data.readString();
          java.lang.String _arg6;
          _arg6 = data.readString();
          java.lang.String _arg7;
          _arg7 = data.readString();
          java.lang.String _arg8;
          _arg8 = data.readString();
          long _arg9;
          _arg9 = data.readLong();
          long _arg10;
          _arg10 = data.readLong();
          int _arg11;
          _arg11 = data.readInt();
          this.updateFullEvent(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8, _arg9, _arg10, _arg11);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_saveTimedEvent:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          int _arg2;
          _arg2 = data.readInt();
          boolean _arg3;
          _arg3 = (0!=data.readInt());
          java.lang.String _arg4;
          _arg4 = data.readString();
          java.lang.String _arg5;
          _arg5 = data.readString();
          java.lang.String _arg6;
          _arg6 = data.readString();
          java.lang.String _arg7;
          _arg7 = data.readString();
          java.lang.String _arg8;
          _arg8 = data.readString();
          long _arg9;
          _arg9 = data.readLong();
          int _arg10;
          _arg10 = data.readInt();
          this.saveTimedEvent(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8, _arg9, _arg10);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_updateTimedEvent:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          int _arg2;
          _arg2 = data.readInt();
          boolean _arg3;
          _arg3 = (0!=data.readInt());
          java.lang.String _arg4;
          _arg4 = data.readString();
          java.lang.String _arg5;
          _arg5 = data.readString();
          java.lang.String _arg6;
          _arg6 = data.readString();
          java.lang.String _arg7;
          _arg7 = data.readString();
          long _arg8;
          _arg8 = data.readLong();
          int _arg9;
          _arg9 = data.readInt();
          this.updateTimedEvent(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8, _arg9);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_navigateToApp:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          java.lang.String _arg2;
          _arg2 = data.readString();
          java.util.Map _arg3;
          java.lang.ClassLoader cl = (java.lang.ClassLoader)this.getClass().getClassLoader();
          _arg3 = data.readHashMap(cl);
          boolean _arg4;
          _arg4 = (0!=data.readInt());
          boolean _arg5;
          _arg5 = (0!=data.readInt());
          boolean _arg6;
          _arg6 = (0!=data.readInt());
          com.syvonix.lib.applet.ipc.ApiCallback _arg7;
          _arg7 = com.syvonix.lib.applet.ipc.ApiCallback.Stub.asInterface(data.readStrongBinder());
          this.navigateToApp(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_navigateToAppWithApiServer:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          java.lang.String _arg2;
          _arg2 = data.readString();
          java.lang.String _arg3;
          _arg3 = data.readString();
          java.lang.String _arg4;
          _arg4 = data.readString();
          java.util.Map _arg5;
          java.lang.ClassLoader cl = (java.lang.ClassLoader)this.getClass().getClassLoader();
          _arg5 = data.readHashMap(cl);
          boolean _arg6;
          _arg6 = (0!=data.readInt());
          boolean _arg7;
          _arg7 = (0!=data.readInt());
          boolean _arg8;
          _arg8 = (0!=data.readInt());
          com.syvonix.lib.applet.ipc.ApiCallback _arg9;
          _arg9 = com.syvonix.lib.applet.ipc.ApiCallback.Stub.asInterface(data.readStrongBinder());
          this.navigateToAppWithApiServer(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8, _arg9);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_goToApp:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          boolean _arg2;
          _arg2 = (0!=data.readInt());
          boolean _arg3;
          _arg3 = (0!=data.readInt());
          boolean _arg4;
          _arg4 = (0!=data.readInt());
          this.goToApp(_arg0, _arg1, _arg2, _arg3, _arg4);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getLatestUserKey:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          com.syvonix.lib.applet.ipc.IpcCallback _arg1;
          _arg1 = com.syvonix.lib.applet.ipc.IpcCallback.Stub.asInterface(data.readStrongBinder());
          this.getLatestUserKey(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.syvonix.lib.applet.ipc.IAppAidlServer
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public void registerCallback(com.syvonix.lib.applet.ipc.IFinAppCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().registerCallback(callback);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void unregisterCallback(com.syvonix.lib.applet.ipc.IFinAppCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().unregisterCallback(callback);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public java.util.Map getActivityTransitionAnim() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.util.Map _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getActivityTransitionAnim, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getActivityTransitionAnim();
          }
          _reply.readException();
          java.lang.ClassLoader cl = (java.lang.ClassLoader)this.getClass().getClassLoader();
          _result = _reply.readHashMap(cl);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void onNavigationBarCloseButtonClicked(java.lang.String appId) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(appId);
          boolean _status = mRemote.transact(Stub.TRANSACTION_onNavigationBarCloseButtonClicked, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onNavigationBarCloseButtonClicked(appId);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void onAppletSuccess(java.lang.String appId) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(appId);
          boolean _status = mRemote.transact(Stub.TRANSACTION_onAppletSuccess, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onAppletSuccess(appId);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void onAppFailure(boolean isCancel, java.lang.String appId, int code, java.lang.String message) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(((isCancel)?(1):(0)));
          _data.writeString(appId);
          _data.writeInt(code);
          _data.writeString(message);
          boolean _status = mRemote.transact(Stub.TRANSACTION_onAppFailure, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onAppFailure(isCancel, appId, code, message);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void updateAppletId(java.lang.String codeId, java.lang.String appId) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(codeId);
          _data.writeString(appId);
          boolean _status = mRemote.transact(Stub.TRANSACTION_updateAppletId, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().updateAppletId(codeId, appId);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void finishRunningApplet(java.lang.String appId) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(appId);
          boolean _status = mRemote.transact(Stub.TRANSACTION_finishRunningApplet, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().finishRunningApplet(appId);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void checkLicenseConfig(java.lang.String apiServer, com.syvonix.lib.applet.ipc.ApiCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(apiServer);
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_checkLicenseConfig, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().checkLicenseConfig(apiServer, callback);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void getUserProfile(java.lang.String appId, java.lang.String finAppInfoJson, com.syvonix.lib.applet.ipc.IpcCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(appId);
          _data.writeString(finAppInfoJson);
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_getUserProfile, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().getUserProfile(appId, finAppInfoJson, callback);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void getUserInfo(com.syvonix.lib.applet.ipc.ApiCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_getUserInfo, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().getUserInfo(callback);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void shareAppMessage(java.lang.String params, android.graphics.Bitmap bitmap, com.syvonix.lib.applet.ipc.ApiCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(params);
          if ((bitmap!=null)) {
            _data.writeInt(1);
            bitmap.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_shareAppMessage, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().shareAppMessage(params, bitmap, callback);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void onRegisteredMoreMenuItemClicked(java.lang.String appId, java.lang.String path, java.lang.String menuId, java.lang.String params, android.graphics.Bitmap bitmap, com.syvonix.lib.applet.ipc.ApiCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(appId);
          _data.writeString(path);
          _data.writeString(menuId);
          _data.writeString(params);
          if ((bitmap!=null)) {
            _data.writeInt(1);
            bitmap.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_onRegisteredMoreMenuItemClicked, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onRegisteredMoreMenuItemClicked(appId, path, menuId, params, bitmap, callback);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void requestJssdkConfig(java.lang.String params, com.syvonix.lib.applet.ipc.IpcCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(params);
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_requestJssdkConfig, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().requestJssdkConfig(params, callback);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void navigateToAppByQrCode(java.lang.String qrCode, boolean isSingleTask, boolean isSingleProcess) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(qrCode);
          _data.writeInt(((isSingleTask)?(1):(0)));
          _data.writeInt(((isSingleProcess)?(1):(0)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_navigateToAppByQrCode, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().navigateToAppByQrCode(qrCode, isSingleTask, isSingleProcess);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void navigateBackApp(java.lang.String appId, java.lang.String extraData, java.lang.String toAppId) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(appId);
          _data.writeString(extraData);
          _data.writeString(toAppId);
          boolean _status = mRemote.transact(Stub.TRANSACTION_navigateBackApp, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().navigateBackApp(appId, extraData, toAppId);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void sendAppLaunchInfo(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, java.lang.String startTime, java.lang.String eventId, long duration, int from) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(appId);
          _data.writeString(appVersion);
          _data.writeInt(sequence);
          _data.writeInt(((isGray)?(1):(0)));
          _data.writeString(frameworkVersion);
          _data.writeString(groupId);
          _data.writeString(apiServer);
          _data.writeString(startTime);
          _data.writeString(eventId);
          _data.writeLong(duration);
          _data.writeInt(from);
          boolean _status = mRemote.transact(Stub.TRANSACTION_sendAppLaunchInfo, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().sendAppLaunchInfo(appId, appVersion, sequence, isGray, frameworkVersion, groupId, apiServer, startTime, eventId, duration, from);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void sendPageLoadInfo(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, java.lang.String startTime, java.lang.String eventId, long duration, java.lang.String page, int reportEveryTime) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(appId);
          _data.writeString(appVersion);
          _data.writeInt(sequence);
          _data.writeInt(((isGray)?(1):(0)));
          _data.writeString(frameworkVersion);
          _data.writeString(groupId);
          _data.writeString(apiServer);
          _data.writeString(startTime);
          _data.writeString(eventId);
          _data.writeLong(duration);
          _data.writeString(page);
          _data.writeInt(reportEveryTime);
          boolean _status = mRemote.transact(Stub.TRANSACTION_sendPageLoadInfo, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().sendPageLoadInfo(appId, appVersion, sequence, isGray, frameworkVersion, groupId, apiServer, startTime, eventId, duration, page, reportEveryTime);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void sendPageDurationInfo(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, long start, long stop, long duration, java.lang.String page, int reportEveryTime) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(appId);
          _data.writeString(appVersion);
          _data.writeInt(sequence);
          _data.writeInt(((isGray)?(1):(0)));
          _data.writeString(frameworkVersion);
          _data.writeString(groupId);
          _data.writeString(apiServer);
          _data.writeLong(start);
          _data.writeLong(stop);
          _data.writeLong(duration);
          _data.writeString(page);
          _data.writeInt(reportEveryTime);
          boolean _status = mRemote.transact(Stub.TRANSACTION_sendPageDurationInfo, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().sendPageDurationInfo(appId, appVersion, sequence, isGray, frameworkVersion, groupId, apiServer, start, stop, duration, page, reportEveryTime);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void sendLaunchFailInfo(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, long timestamp, long duration, java.lang.String path, int reportEveryTime) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(appId);
          _data.writeString(appVersion);
          _data.writeInt(sequence);
          _data.writeInt(((isGray)?(1):(0)));
          _data.writeString(frameworkVersion);
          _data.writeString(groupId);
          _data.writeString(apiServer);
          _data.writeLong(timestamp);
          _data.writeLong(duration);
          _data.writeString(path);
          _data.writeInt(reportEveryTime);
          boolean _status = mRemote.transact(Stub.TRANSACTION_sendLaunchFailInfo, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().sendLaunchFailInfo(appId, appVersion, sequence, isGray, frameworkVersion, groupId, apiServer, timestamp, duration, path, reportEveryTime);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void sendAppOpenInfo(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, long startTime, int from) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(appId);
          _data.writeString(appVersion);
          _data.writeInt(sequence);
          _data.writeInt(((isGray)?(1):(0)));
          _data.writeString(frameworkVersion);
          _data.writeString(groupId);
          _data.writeString(apiServer);
          _data.writeLong(startTime);
          _data.writeInt(from);
          boolean _status = mRemote.transact(Stub.TRANSACTION_sendAppOpenInfo, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().sendAppOpenInfo(appId, appVersion, sequence, isGray, frameworkVersion, groupId, apiServer, startTime, from);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void sendBootServiceInfo(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, long startTime, int result) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(appId);
          _data.writeString(appVersion);
          _data.writeInt(sequence);
          _data.writeInt(((isGray)?(1):(0)));
          _data.writeString(frameworkVersion);
          _data.writeString(groupId);
          _data.writeString(apiServer);
          _data.writeLong(startTime);
          _data.writeInt(result);
          boolean _status = mRemote.transact(Stub.TRANSACTION_sendBootServiceInfo, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().sendBootServiceInfo(appId, appVersion, sequence, isGray, frameworkVersion, groupId, apiServer, startTime, result);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void sendScreenLockInfo(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, long startTime, java.lang.String serviceType, long lockBackgroundTime, java.lang.String eventId, java.lang.String screenState, int reportEveryTime) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(appId);
          _data.writeString(appVersion);
          _data.writeInt(sequence);
          _data.writeInt(((isGray)?(1):(0)));
          _data.writeString(frameworkVersion);
          _data.writeString(groupId);
          _data.writeString(apiServer);
          _data.writeLong(startTime);
          _data.writeString(serviceType);
          _data.writeLong(lockBackgroundTime);
          _data.writeString(eventId);
          _data.writeString(screenState);
          _data.writeInt(reportEveryTime);
          boolean _status = mRemote.transact(Stub.TRANSACTION_sendScreenLockInfo, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().sendScreenLockInfo(appId, appVersion, sequence, isGray, frameworkVersion, groupId, apiServer, startTime, serviceType, lockBackgroundTime, eventId, screenState, reportEveryTime);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void sendPageCostInfo(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, java.lang.String page, long cost, int reportEveryTime) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(appId);
          _data.writeString(appVersion);
          _data.writeInt(sequence);
          _data.writeInt(((isGray)?(1):(0)));
          _data.writeString(frameworkVersion);
          _data.writeString(groupId);
          _data.writeString(apiServer);
          _data.writeString(page);
          _data.writeLong(cost);
          _data.writeInt(reportEveryTime);
          boolean _status = mRemote.transact(Stub.TRANSACTION_sendPageCostInfo, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().sendPageCostInfo(appId, appVersion, sequence, isGray, frameworkVersion, groupId, apiServer, page, cost, reportEveryTime);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void sendAppUpdateInfo(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, long updateTime, int updateResult) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(appId);
          _data.writeString(appVersion);
          _data.writeInt(sequence);
          _data.writeInt(((isGray)?(1):(0)));
          _data.writeString(frameworkVersion);
          _data.writeString(groupId);
          _data.writeString(apiServer);
          _data.writeLong(updateTime);
          _data.writeInt(updateResult);
          boolean _status = mRemote.transact(Stub.TRANSACTION_sendAppUpdateInfo, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().sendAppUpdateInfo(appId, appVersion, sequence, isGray, frameworkVersion, groupId, apiServer, updateTime, updateResult);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void saveSimpleEvent(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, long start, int from) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(appId);
          _data.writeString(appVersion);
          _data.writeInt(sequence);
          _data.writeInt(((isGray)?(1):(0)));
          _data.writeString(frameworkVersion);
          _data.writeString(groupId);
          _data.writeString(apiServer);
          _data.writeLong(start);
          _data.writeInt(from);
          boolean _status = mRemote.transact(Stub.TRANSACTION_saveSimpleEvent, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().saveSimpleEvent(appId, appVersion, sequence, isGray, frameworkVersion, groupId, apiServer, start, from);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void saveEvent(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, long start, java.lang.String event, int from) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(appId);
          _data.writeString(appVersion);
          _data.writeInt(sequence);
          _data.writeInt(((isGray)?(1):(0)));
          _data.writeString(frameworkVersion);
          _data.writeString(groupId);
          _data.writeString(apiServer);
          _data.writeLong(start);
          _data.writeString(event);
          _data.writeInt(from);
          boolean _status = mRemote.transact(Stub.TRANSACTION_saveEvent, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().saveEvent(appId, appVersion, sequence, isGray, frameworkVersion, groupId, apiServer, start, event, from);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void saveFullEvent(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, java.lang.String page, java.lang.String event, long start, long end, int from) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(appId);
          _data.writeString(appVersion);
          _data.writeInt(sequence);
          _data.writeInt(((isGray)?(1):(0)));
          _data.writeString(frameworkVersion);
          _data.writeString(groupId);
          _data.writeString(apiServer);
          _data.writeString(page);
          _data.writeString(event);
          _data.writeLong(start);
          _data.writeLong(end);
          _data.writeInt(from);
          boolean _status = mRemote.transact(Stub.TRANSACTION_saveFullEvent, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().saveFullEvent(appId, appVersion, sequence, isGray, frameworkVersion, groupId, apiServer, page, event, start, end, from);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void updateFullEvent(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, java.lang.String page, java.lang.String event, long start, long end, int from) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(appId);
          _data.writeString(appVersion);
          _data.writeInt(sequence);
          _data.writeInt(((isGray)?(1):(0)));
          _data.writeString(frameworkVersion);
          _data.writeString(groupId);
          _data.writeString(apiServer);
          _data.writeString(page);
          _data.writeString(event);
          _data.writeLong(start);
          _data.writeLong(end);
          _data.writeInt(from);
          boolean _status = mRemote.transact(Stub.TRANSACTION_updateFullEvent, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().updateFullEvent(appId, appVersion, sequence, isGray, frameworkVersion, groupId, apiServer, page, event, start, end, from);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void saveTimedEvent(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, java.lang.String type, java.lang.String functionName, long start, int from) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(appId);
          _data.writeString(appVersion);
          _data.writeInt(sequence);
          _data.writeInt(((isGray)?(1):(0)));
          _data.writeString(frameworkVersion);
          _data.writeString(groupId);
          _data.writeString(apiServer);
          _data.writeString(type);
          _data.writeString(functionName);
          _data.writeLong(start);
          _data.writeInt(from);
          boolean _status = mRemote.transact(Stub.TRANSACTION_saveTimedEvent, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().saveTimedEvent(appId, appVersion, sequence, isGray, frameworkVersion, groupId, apiServer, type, functionName, start, from);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void updateTimedEvent(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, java.lang.String type, long start, int from) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(appId);
          _data.writeString(appVersion);
          _data.writeInt(sequence);
          _data.writeInt(((isGray)?(1):(0)));
          _data.writeString(frameworkVersion);
          _data.writeString(groupId);
          _data.writeString(apiServer);
          _data.writeString(type);
          _data.writeLong(start);
          _data.writeInt(from);
          boolean _status = mRemote.transact(Stub.TRANSACTION_updateTimedEvent, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().updateTimedEvent(appId, appVersion, sequence, isGray, frameworkVersion, groupId, apiServer, type, start, from);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void navigateToApp(java.lang.String requestType, java.lang.String appId, java.lang.String startParams, java.util.Map extraData, boolean isSingleTask, boolean isSingleProcess, boolean isForceUpdate, com.syvonix.lib.applet.ipc.ApiCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(requestType);
          _data.writeString(appId);
          _data.writeString(startParams);
          _data.writeMap(extraData);
          _data.writeInt(((isSingleTask)?(1):(0)));
          _data.writeInt(((isSingleProcess)?(1):(0)));
          _data.writeInt(((isForceUpdate)?(1):(0)));
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_navigateToApp, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().navigateToApp(requestType, appId, startParams, extraData, isSingleTask, isSingleProcess, isForceUpdate, callback);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void navigateToAppWithApiServer(java.lang.String requestType, java.lang.String apiServer, java.lang.String appId, java.lang.String startParams, java.lang.String fromAppId, java.util.Map extraData, boolean isSingleTask, boolean isSingleProcess, boolean isForceUpdate, com.syvonix.lib.applet.ipc.ApiCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(requestType);
          _data.writeString(apiServer);
          _data.writeString(appId);
          _data.writeString(startParams);
          _data.writeString(fromAppId);
          _data.writeMap(extraData);
          _data.writeInt(((isSingleTask)?(1):(0)));
          _data.writeInt(((isSingleProcess)?(1):(0)));
          _data.writeInt(((isForceUpdate)?(1):(0)));
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_navigateToAppWithApiServer, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().navigateToAppWithApiServer(requestType, apiServer, appId, startParams, fromAppId, extraData, isSingleTask, isSingleProcess, isForceUpdate, callback);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void goToApp(java.lang.String appId, java.lang.String info, boolean isSingleTask, boolean isSingleProcess, boolean isForceUpdate) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(appId);
          _data.writeString(info);
          _data.writeInt(((isSingleTask)?(1):(0)));
          _data.writeInt(((isSingleProcess)?(1):(0)));
          _data.writeInt(((isForceUpdate)?(1):(0)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_goToApp, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().goToApp(appId, info, isSingleTask, isSingleProcess, isForceUpdate);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void getLatestUserKey(java.lang.String finAppInfoJson, com.syvonix.lib.applet.ipc.IpcCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(finAppInfoJson);
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_getLatestUserKey, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().getLatestUserKey(finAppInfoJson, callback);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public static com.syvonix.lib.applet.ipc.IAppAidlServer sDefaultImpl;
    }
    static final int TRANSACTION_registerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_unregisterCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_getActivityTransitionAnim = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_onNavigationBarCloseButtonClicked = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_onAppletSuccess = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_onAppFailure = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_updateAppletId = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
    static final int TRANSACTION_finishRunningApplet = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
    static final int TRANSACTION_checkLicenseConfig = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
    static final int TRANSACTION_getUserProfile = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
    static final int TRANSACTION_getUserInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
    static final int TRANSACTION_shareAppMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
    static final int TRANSACTION_onRegisteredMoreMenuItemClicked = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
    static final int TRANSACTION_requestJssdkConfig = (android.os.IBinder.FIRST_CALL_TRANSACTION + 13);
    static final int TRANSACTION_navigateToAppByQrCode = (android.os.IBinder.FIRST_CALL_TRANSACTION + 14);
    static final int TRANSACTION_navigateBackApp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 15);
    static final int TRANSACTION_sendAppLaunchInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 16);
    static final int TRANSACTION_sendPageLoadInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 17);
    static final int TRANSACTION_sendPageDurationInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 18);
    static final int TRANSACTION_sendLaunchFailInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 19);
    static final int TRANSACTION_sendAppOpenInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 20);
    static final int TRANSACTION_sendBootServiceInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 21);
    static final int TRANSACTION_sendScreenLockInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 22);
    static final int TRANSACTION_sendPageCostInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 23);
    static final int TRANSACTION_sendAppUpdateInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 24);
    static final int TRANSACTION_saveSimpleEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 25);
    static final int TRANSACTION_saveEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 26);
    static final int TRANSACTION_saveFullEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 27);
    static final int TRANSACTION_updateFullEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 28);
    static final int TRANSACTION_saveTimedEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 29);
    static final int TRANSACTION_updateTimedEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 30);
    static final int TRANSACTION_navigateToApp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 31);
    static final int TRANSACTION_navigateToAppWithApiServer = (android.os.IBinder.FIRST_CALL_TRANSACTION + 32);
    static final int TRANSACTION_goToApp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 33);
    static final int TRANSACTION_getLatestUserKey = (android.os.IBinder.FIRST_CALL_TRANSACTION + 34);
    public static boolean setDefaultImpl(com.syvonix.lib.applet.ipc.IAppAidlServer impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.syvonix.lib.applet.ipc.IAppAidlServer getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void registerCallback(com.syvonix.lib.applet.ipc.IFinAppCallback callback) throws android.os.RemoteException;
  public void unregisterCallback(com.syvonix.lib.applet.ipc.IFinAppCallback callback) throws android.os.RemoteException;
  public java.util.Map getActivityTransitionAnim() throws android.os.RemoteException;
  public void onNavigationBarCloseButtonClicked(java.lang.String appId) throws android.os.RemoteException;
  public void onAppletSuccess(java.lang.String appId) throws android.os.RemoteException;
  public void onAppFailure(boolean isCancel, java.lang.String appId, int code, java.lang.String message) throws android.os.RemoteException;
  public void updateAppletId(java.lang.String codeId, java.lang.String appId) throws android.os.RemoteException;
  public void finishRunningApplet(java.lang.String appId) throws android.os.RemoteException;
  public void checkLicenseConfig(java.lang.String apiServer, com.syvonix.lib.applet.ipc.ApiCallback callback) throws android.os.RemoteException;
  public void getUserProfile(java.lang.String appId, java.lang.String finAppInfoJson, com.syvonix.lib.applet.ipc.IpcCallback callback) throws android.os.RemoteException;
  public void getUserInfo(com.syvonix.lib.applet.ipc.ApiCallback callback) throws android.os.RemoteException;
  public void shareAppMessage(java.lang.String params, android.graphics.Bitmap bitmap, com.syvonix.lib.applet.ipc.ApiCallback callback) throws android.os.RemoteException;
  public void onRegisteredMoreMenuItemClicked(java.lang.String appId, java.lang.String path, java.lang.String menuId, java.lang.String params, android.graphics.Bitmap bitmap, com.syvonix.lib.applet.ipc.ApiCallback callback) throws android.os.RemoteException;
  public void requestJssdkConfig(java.lang.String params, com.syvonix.lib.applet.ipc.IpcCallback callback) throws android.os.RemoteException;
  public void navigateToAppByQrCode(java.lang.String qrCode, boolean isSingleTask, boolean isSingleProcess) throws android.os.RemoteException;
  public void navigateBackApp(java.lang.String appId, java.lang.String extraData, java.lang.String toAppId) throws android.os.RemoteException;
  public void sendAppLaunchInfo(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, java.lang.String startTime, java.lang.String eventId, long duration, int from) throws android.os.RemoteException;
  public void sendPageLoadInfo(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, java.lang.String startTime, java.lang.String eventId, long duration, java.lang.String page, int reportEveryTime) throws android.os.RemoteException;
  public void sendPageDurationInfo(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, long start, long stop, long duration, java.lang.String page, int reportEveryTime) throws android.os.RemoteException;
  public void sendLaunchFailInfo(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, long timestamp, long duration, java.lang.String path, int reportEveryTime) throws android.os.RemoteException;
  public void sendAppOpenInfo(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, long startTime, int from) throws android.os.RemoteException;
  public void sendBootServiceInfo(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, long startTime, int result) throws android.os.RemoteException;
  public void sendScreenLockInfo(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, long startTime, java.lang.String serviceType, long lockBackgroundTime, java.lang.String eventId, java.lang.String screenState, int reportEveryTime) throws android.os.RemoteException;
  public void sendPageCostInfo(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, java.lang.String page, long cost, int reportEveryTime) throws android.os.RemoteException;
  public void sendAppUpdateInfo(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, long updateTime, int updateResult) throws android.os.RemoteException;
  public void saveSimpleEvent(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, long start, int from) throws android.os.RemoteException;
  public void saveEvent(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, long start, java.lang.String event, int from) throws android.os.RemoteException;
  public void saveFullEvent(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, java.lang.String page, java.lang.String event, long start, long end, int from) throws android.os.RemoteException;
  public void updateFullEvent(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, java.lang.String page, java.lang.String event, long start, long end, int from) throws android.os.RemoteException;
  public void saveTimedEvent(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, java.lang.String type, java.lang.String functionName, long start, int from) throws android.os.RemoteException;
  public void updateTimedEvent(java.lang.String appId, java.lang.String appVersion, int sequence, boolean isGray, java.lang.String frameworkVersion, java.lang.String groupId, java.lang.String apiServer, java.lang.String type, long start, int from) throws android.os.RemoteException;
  public void navigateToApp(java.lang.String requestType, java.lang.String appId, java.lang.String startParams, java.util.Map extraData, boolean isSingleTask, boolean isSingleProcess, boolean isForceUpdate, com.syvonix.lib.applet.ipc.ApiCallback callback) throws android.os.RemoteException;
  public void navigateToAppWithApiServer(java.lang.String requestType, java.lang.String apiServer, java.lang.String appId, java.lang.String startParams, java.lang.String fromAppId, java.util.Map extraData, boolean isSingleTask, boolean isSingleProcess, boolean isForceUpdate, com.syvonix.lib.applet.ipc.ApiCallback callback) throws android.os.RemoteException;
  public void goToApp(java.lang.String appId, java.lang.String info, boolean isSingleTask, boolean isSingleProcess, boolean isForceUpdate) throws android.os.RemoteException;
  public void getLatestUserKey(java.lang.String finAppInfoJson, com.syvonix.lib.applet.ipc.IpcCallback callback) throws android.os.RemoteException;
}
