/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.syvonix.lib.applet.ipc;
/** Calls the main process makes into a running applet (registered through IAppAidlServer). */
public interface IFinAppCallback extends android.os.IInterface
{
  /** Default implementation for IFinAppCallback. */
  public static class Default implements com.syvonix.lib.applet.ipc.IFinAppCallback
  {
    /** The running applet's FinAppInfo as JSON. */
    @Override public java.lang.String getFinAppInfo() throws android.os.RemoteException
    {
      return null;
    }
    @Override public void closeApplet() throws android.os.RemoteException
    {
    }
    @Override public void moveTaskToFront() throws android.os.RemoteException
    {
    }
    @Override public void capturePicture(boolean snapShotWholePage, com.syvonix.lib.applet.ipc.PictureCallback callback) throws android.os.RemoteException
    {
    }
    @Override public void callInAppletProcess(java.lang.String apiName, java.lang.String params, com.syvonix.lib.applet.ipc.ApiCallback callback) throws android.os.RemoteException
    {
    }
    @Override public void evaluateJavascript(com.syvonix.lib.applet.ipc.ApiCallback callback) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.syvonix.lib.applet.ipc.IFinAppCallback
  {
    private static final java.lang.String DESCRIPTOR = "com.syvonix.lib.applet.ipc.IFinAppCallback";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.syvonix.lib.applet.ipc.IFinAppCallback interface,
     * generating a proxy if needed.
     */
    public static com.syvonix.lib.applet.ipc.IFinAppCallback asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.syvonix.lib.applet.ipc.IFinAppCallback))) {
        return ((com.syvonix.lib.applet.ipc.IFinAppCallback)iin);
      }
      return new com.syvonix.lib.applet.ipc.IFinAppCallback.Stub.Proxy(obj);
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
        case TRANSACTION_getFinAppInfo:
        {
          data.enforceInterface(descriptor);
          java.lang.String _result = this.getFinAppInfo();
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_closeApplet:
        {
          data.enforceInterface(descriptor);
          this.closeApplet();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_moveTaskToFront:
        {
          data.enforceInterface(descriptor);
          this.moveTaskToFront();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_capturePicture:
        {
          data.enforceInterface(descriptor);
          boolean _arg0;
          _arg0 = (0!=data.readInt());
          com.syvonix.lib.applet.ipc.PictureCallback _arg1;
          _arg1 = com.syvonix.lib.applet.ipc.PictureCallback.Stub.asInterface(data.readStrongBinder());
          this.capturePicture(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_callInAppletProcess:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          com.syvonix.lib.applet.ipc.ApiCallback _arg2;
          _arg2 = com.syvonix.lib.applet.ipc.ApiCallback.Stub.asInterface(data.readStrongBinder());
          this.callInAppletProcess(_arg0, _arg1, _arg2);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_evaluateJavascript:
        {
          data.enforceInterface(descriptor);
          com.syvonix.lib.applet.ipc.ApiCallback _arg0;
          _arg0 = com.syvonix.lib.applet.ipc.ApiCallback.Stub.asInterface(data.readStrongBinder());
          this.evaluateJavascript(_arg0);
          reply.writeNoException();
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.syvonix.lib.applet.ipc.IFinAppCallback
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
      /** The running applet's FinAppInfo as JSON. */
      @Override public java.lang.String getFinAppInfo() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getFinAppInfo, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getFinAppInfo();
          }
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void closeApplet() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_closeApplet, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().closeApplet();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void moveTaskToFront() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_moveTaskToFront, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().moveTaskToFront();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void capturePicture(boolean snapShotWholePage, com.syvonix.lib.applet.ipc.PictureCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(((snapShotWholePage)?(1):(0)));
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_capturePicture, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().capturePicture(snapShotWholePage, callback);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void callInAppletProcess(java.lang.String apiName, java.lang.String params, com.syvonix.lib.applet.ipc.ApiCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(apiName);
          _data.writeString(params);
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_callInAppletProcess, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().callInAppletProcess(apiName, params, callback);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void evaluateJavascript(com.syvonix.lib.applet.ipc.ApiCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_evaluateJavascript, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().evaluateJavascript(callback);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public static com.syvonix.lib.applet.ipc.IFinAppCallback sDefaultImpl;
    }
    static final int TRANSACTION_getFinAppInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_closeApplet = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_moveTaskToFront = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_capturePicture = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_callInAppletProcess = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_evaluateJavascript = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    public static boolean setDefaultImpl(com.syvonix.lib.applet.ipc.IFinAppCallback impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.syvonix.lib.applet.ipc.IFinAppCallback getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  /** The running applet's FinAppInfo as JSON. */
  public java.lang.String getFinAppInfo() throws android.os.RemoteException;
  public void closeApplet() throws android.os.RemoteException;
  public void moveTaskToFront() throws android.os.RemoteException;
  public void capturePicture(boolean snapShotWholePage, com.syvonix.lib.applet.ipc.PictureCallback callback) throws android.os.RemoteException;
  public void callInAppletProcess(java.lang.String apiName, java.lang.String params, com.syvonix.lib.applet.ipc.ApiCallback callback) throws android.os.RemoteException;
  public void evaluateJavascript(com.syvonix.lib.applet.ipc.ApiCallback callback) throws android.os.RemoteException;
}
