/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.syvonix.lib.applet.media.video;
/** The player service: one player per applet, page and player id. */
public interface IPlayerService extends android.os.IInterface
{
  /** Default implementation for IPlayerService. */
  public static class Default implements com.syvonix.lib.applet.media.video.IPlayerService
  {
    @Override public com.syvonix.lib.applet.media.video.IPlayer getPlayer(java.lang.String appId, int pageId, java.lang.String playerId) throws android.os.RemoteException
    {
      return null;
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.syvonix.lib.applet.media.video.IPlayerService
  {
    private static final java.lang.String DESCRIPTOR = "com.syvonix.lib.applet.media.video.IPlayerService";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.syvonix.lib.applet.media.video.IPlayerService interface,
     * generating a proxy if needed.
     */
    public static com.syvonix.lib.applet.media.video.IPlayerService asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.syvonix.lib.applet.media.video.IPlayerService))) {
        return ((com.syvonix.lib.applet.media.video.IPlayerService)iin);
      }
      return new com.syvonix.lib.applet.media.video.IPlayerService.Stub.Proxy(obj);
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
        case TRANSACTION_getPlayer:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          int _arg1;
          _arg1 = data.readInt();
          java.lang.String _arg2;
          _arg2 = data.readString();
          com.syvonix.lib.applet.media.video.IPlayer _result = this.getPlayer(_arg0, _arg1, _arg2);
          reply.writeNoException();
          reply.writeStrongBinder((((_result!=null))?(_result.asBinder()):(null)));
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.syvonix.lib.applet.media.video.IPlayerService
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
      @Override public com.syvonix.lib.applet.media.video.IPlayer getPlayer(java.lang.String appId, int pageId, java.lang.String playerId) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.syvonix.lib.applet.media.video.IPlayer _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(appId);
          _data.writeInt(pageId);
          _data.writeString(playerId);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getPlayer, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getPlayer(appId, pageId, playerId);
          }
          _reply.readException();
          _result = com.syvonix.lib.applet.media.video.IPlayer.Stub.asInterface(_reply.readStrongBinder());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      public static com.syvonix.lib.applet.media.video.IPlayerService sDefaultImpl;
    }
    static final int TRANSACTION_getPlayer = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    public static boolean setDefaultImpl(com.syvonix.lib.applet.media.video.IPlayerService impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.syvonix.lib.applet.media.video.IPlayerService getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public com.syvonix.lib.applet.media.video.IPlayer getPlayer(java.lang.String appId, int pageId, java.lang.String playerId) throws android.os.RemoteException;
}
