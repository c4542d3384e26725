package com.syvonix.lib.applet.api.misc2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.RemoteException;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.api.CallbackHandlerKt;
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.ftpkg.AppletCacheStore;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.ipc.ApiCallback;
import com.syvonix.lib.applet.ipc.IAppAidlServer;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.modules.ext.StringExtKt;
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback;
import com.syvonix.lib.applet.modules.imageloader.ImageLoader;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.page.HostView;
import com.syvonix.lib.applet.rest.model.WechatLoginInfo;
import com.syvonix.lib.applet.utils.HostMessenger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareAppMessageApi extends BaseApi {

    /**
     * Supplies the activity, app info, AIDL access, page stack and config used by every step of
     * the share.
     */
    final Host finAppHome;

    public ShareAppMessageApi(Host finAppHome) {
        super(finAppHome.getActivity());
        this.finAppHome = finAppHome;
    }

    @Override
    public String[] apis() {
        return new String[]{"shareAppMessage"};
    }

    @Override
    public void invoke(String service, JSONObject data, ICallback callback) {
        // Only shareAppMessage is handled; any other service name is ignored and the callback is
        // never called.
        if ("shareAppMessage".equals(service)) {
            share(service, data, callback);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private void share(String event, final JSONObject data, final ICallback callback) {
        FLog.d("ShareAppMessageModule", String.format("invoke event:%s", event));
        // A null or empty data object fails immediately.
        if (data == null || data.length() == 0) {
            callback.onFail();
            return;
        }
        boolean isCheck = data.optBoolean("isCheck");
        // When isCheck is true the call ends as a cancel-style failure and nothing is shared.
        if (isCheck) {
            CallbackHandlerKt.cancelAsFail(callback);
            return;
        }
        final FinAppInfo appInfo = finAppHome.getFinAppInfo();
        String imageUrl = data.optString("imageUrl");
        // A network image is not downloaded here; the payload carries it in params and the bitmap
        // argument is null.
        if (URLUtil.isNetworkUrl(imageUrl)) {
            sendShare(appInfo, data, null, callback);
        } else {
            loadBitmap(imageUrl, new FinSimpleCallback<Bitmap>() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    sendShare(appInfo, data, bitmap, callback);
                }

                @Override
                public void onError(int code, String message) {
                    // Load errors are moved to the UI thread before failing the callback.
                    finAppHome.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFail();
                        }
                    });
                }
            });
        }
    }

    /*
     * 发送转发
     */
    private void sendShare(final FinAppInfo appInfo, final JSONObject data, final Bitmap bitmap, final ICallback callback) {
        // The work runs inside the lambda given to invokeAidlServerApi, which receives the host's
        // IAppAidlServer.
        finAppHome.invokeAidlServerApi("shareAppMessage", new Function1<IAppAidlServer, Object>() {
            @Override
            public Object invoke(IAppAidlServer it) {
                try {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("appTitle", appInfo.getAppTitle());
                        obj.put("appAvatar", appInfo.getAppAvatar());
                        obj.put("appId", appInfo.getAppId());
                        obj.put("appType", appInfo.getAppType());
                        obj.put("userId", appInfo.getUserId());
                        obj.put("cryptInfo", appInfo.getCryptInfo());
                        obj.put("params", data);

                        // getString throws JSONException when path is missing, which fails the
                        // callback and skips the AIDL call.
                        String path = data.getString("path");
                        String page = StringExtKt.removeHtmlSuffix(StringExtKt.removeQuery(path));
                        String query = URLEncoder.encode(StringExtKt.getQuery(path), Charsets.UTF_8.name());

                        String scheme = finAppHome.getActivity().getString(R.string.fin_applet_router_url_scheme);
                        // The link's shareDepth is one more than the depth this applet was started
                        // with, e.g. started at 2 gives 3; with no start params it is 1.
                        int shareDepth = 0;
                        if (appInfo.getStartParams() != null) {
                            shareDepth = appInfo.getStartParams().shareDepth;
                        }
                        shareDepth += 1;
                        // The link combines the app's URL scheme, the app id, the page, the
                        // URL-encoded query and a fixed scene=1007.
                        String appLink = scheme + "://applet/appid/" + StringExtKt.nullToEmpty(appInfo.getAppId()) + "?path=" + page + "&query=" + query + "&scene=1007&shareDepth=" + shareDepth;
                        obj.put("appLink", appLink);

                        JSONObject wechatLoginInfoObj = new JSONObject();
                        WechatLoginInfo wechatLoginInfo = appInfo.getWechatLoginInfo();
                        if (wechatLoginInfo != null) {
                            wechatLoginInfoObj.put("phoneUrl", wechatLoginInfo.getPhoneUrl());
                            wechatLoginInfoObj.put("profileUrl", wechatLoginInfo.getProfileUrl());
                            wechatLoginInfoObj.put("wechatOriginId", wechatLoginInfo.getWechatOriginId());
                        }
                        obj.put("wechatLoginInfo", wechatLoginInfoObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onFail();
                        return null;
                    } catch (UnsupportedEncodingException e) {
                        // UTF-8 support is required of every Java platform, so this branch only
                        // wraps the checked exception.
                        throw new RuntimeException(e);
                    }
                    it.shareAppMessage(obj.toString(), bitmap, new ShareCallback());
                    // Success is reported once the AIDL call returns, before the host's
                    // ShareCallback fires, so it does not mean the user completed the share.
                    callback.onSuccess(null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    callback.onFail();
                }
                return null;
            }

            // Brings the applet back to the front once the host has handled the share; a successful share is reported.
            class ShareCallback extends ApiCallback.Stub {

                private void bringAppToFront() {
                    finAppHome.moveTaskToFront();
                }

                @Override
                public void onCancel() {
                    bringAppToFront();
                }

                @Override
                public void onSuccess(String result) {
                    reportShare(appInfo);
                    bringAppToFront();
                }

                @Override
                public void onError(int code, String message) {
                    bringAppToFront();
                }
            }
        });
    }

    /*
     * 上报转发
     */
    private void reportShare(FinAppInfo appInfo) {
        // Records one share event carrying the app's id, version, sequence, gray flag, framework
        // version, group, API server, current time and source; null strings become empty.
        CommonKt.getEventRecorder().insertEvent(
                StringExtKt.nullToEmpty(appInfo.getAppId()),
                StringExtKt.nullToEmpty(appInfo.getAppVersion()),
                appInfo.getSequence(),
                appInfo.isGrayVersion(),
                StringExtKt.nullToEmpty(appInfo.getFrameworkVersion()),
                StringExtKt.nullToEmpty(appInfo.getGroupId()),
                finAppHome.getFinStoreConfig().getApiServer(),
                System.currentTimeMillis(),
                appInfo.getFrom());
    }

    /*
     * 加载转发图片
     */
    private void loadBitmap(String path, FinCallback<Bitmap> callback) {
        // The top page's screenshot is captured up front as the fallback for every branch; it is
        // null when there is no page stack or top page.
        final Bitmap cached = getCachedBitmap(finAppHome.getPageStack() == null ? null : finAppHome.getPageStack().getTopPage());
        // With no image path, the page capture is used, or onError(-1) if there is none.
        if (TextUtils.isEmpty(path)) {
            if (cached == null) {
                callback.onError(-1, "");
            } else {
                callback.onSuccess(cached);
            }
            return;
        }
        Context context = getContext();
        // Network images load asynchronously through ImageLoader; a failed load falls back to the
        // page capture.
        if (URLUtil.isNetworkUrl(path)) {
            ImageLoader.Companion.get(context).load(path, new BitmapCallback() {
                @Override
                public void onLoadSuccess(Bitmap bitmap) {
                    callback.onSuccess(bitmap);
                }

                @Override
                public void onLoadFailure() {
                    if (cached == null) {
                        callback.onError(-1, "");
                    } else {
                        callback.onSuccess(cached);
                    }
                }
            });

        } else if (path.startsWith("finfile://")) {
            Bitmap bitmap = BitmapFactory.decodeFile(AbsAppletDirProvider.convertFinFilePath(context, finAppHome.getAppConfig(), path));
            if (bitmap == null) {
                bitmap = cached;
            }
            if (bitmap == null) {
                callback.onError(-1, "");
            } else {
                callback.onSuccess(bitmap);
            }
        } else {
            // A leading slash is stripped so the path appends to the source directory path, e.g.
            // /img/a.png becomes img/a.png.
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            // With the app's cache flag set, the file is requested through HostMessenger before
            // decoding.
            if (AppletCacheStore.isFlagSet(finAppHome.getAppId())) {
                HostMessenger.getSourceFile(finAppHome, path);
            }
            Bitmap bitmap = BitmapFactory.decodeFile(finAppHome.getAppConfig().getMiniAppSourcePath(context) + path);
            if (bitmap == null) {
                bitmap = cached;
            }
            if (bitmap == null) {
                callback.onError(-1, "");
            } else {
                callback.onSuccess(bitmap);
            }
        }
    }

    /**
     * Returns the page's captured bitmap, or null when there is no page.
     */
    private Bitmap getCachedBitmap(HostView hostView) {
        if (hostView == null) {
            return null;
        }
        return hostView.captureBitmap(false);
    }
}
