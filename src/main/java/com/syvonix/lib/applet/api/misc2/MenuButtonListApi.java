/*
 * Handles the "menuButtonList" call, which runs when a registered more-menu item is tapped. It
 * packs the applet's identity into a JSON payload, gets an icon bitmap, and forwards the click.
 * invokeMenuButtonList takes an optional one-shot Kotlin callback out of MoreMenuCallbackStore. It
 * then either calls sendMenuItemClick at once or first resolves the icon through loadMenuIcon,
 * whose result comes back on the UI thread through ImageCallbackAdapter. sendMenuItemClick first
 * tries an in-process CapsuleHandler, then the stored callback, then the AIDL server. The last two
 * also bring the host task to the front.
 */
package com.syvonix.lib.applet.api.misc2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.RemoteException;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinAppProcessClient;
import com.syvonix.lib.applet.ftpkg.AppletCacheStore;
import com.syvonix.lib.applet.page.HostView;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.ipc.ApiCallback;
import com.syvonix.lib.applet.ipc.IAppAidlServer;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback;
import com.syvonix.lib.applet.modules.imageloader.ImageLoader;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuCallbackStore;
import com.syvonix.lib.applet.rest.model.WechatLoginInfo;
import com.syvonix.lib.applet.sdk.api.CapsuleHandler;
import com.syvonix.lib.applet.sdk.api.IAppletHandler;
import com.syvonix.lib.applet.utils.HostMessenger;
import com.syvonix.lib.applet.utils.ReflectUtils;

import java.io.File;
import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function5;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuButtonListApi extends BaseApi {

    /**
     * Package-private so that ImageCallbackAdapter can post its runnables on this activity's UI
     * thread.
     */
    final Activity activity;
    private final Host host;

    public MenuButtonListApi(Host host) {
        super(host.getActivity());
        activity = host.getActivity();
        this.host = host;

    }

    @Override
    public String[] apis() {
        return new String[]{"menuButtonList"};
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
        if ("menuButtonList".equals(event)) {
            invokeMenuButtonList(event, param, callback);
        }
    }

    private void invokeMenuButtonList(String event, JSONObject param, ICallback callback) {
        FLog.d("MoreMenuModule", String.format("invoke event:%s", event));
        // A null or empty param fails immediately.
        if (param == null || param.length() == 0) {
            callback.onFail();
            return;
        }
        FinAppInfo finAppInfo = host.getFinAppInfo();
        String miniProgramTypeMenuDataCallbackId = param.optString("miniProgramTypeMenuDataCallbackId");
        Function5<String, String, String, String, Bitmap, Unit> moreMenuClick = null;
        // The callback id works once. It is removed from param, so it is not forwarded inside
        // menuParams "params", and from the store, so a repeated id finds nothing and falls
        // through to the AIDL path.
        if (!miniProgramTypeMenuDataCallbackId.isEmpty()) {
            param.remove("miniProgramTypeMenuDataCallbackId");
            moreMenuClick = (Function5) MoreMenuCallbackStore.getCallbacks().get(miniProgramTypeMenuDataCallbackId);
            MoreMenuCallbackStore.getCallbacks().remove(miniProgramTypeMenuDataCallbackId);
        }

        String imageUrl = param.optString("imageUrl");
        // A network URL goes straight on with a null bitmap. Any other value, including an empty
        // one, is resolved to a bitmap first.
        if (URLUtil.isNetworkUrl(imageUrl)) {
            sendMenuItemClick(finAppInfo, param, null, callback, moreMenuClick);
        } else {
            loadMenuIcon(imageUrl, new ImageCallbackAdapter(this, finAppInfo, param, callback, moreMenuClick));
        }
    }

    /**
     * Delivers the click with the given bitmap, which may be null. It is package-private because
     * BitmapSuccessRunnable calls it after the icon loads. The menuParams payload is built once
     * and sent as a string on every path.
     */
    void sendMenuItemClick(final FinAppInfo finAppInfo, JSONObject param, Bitmap bitmap, final ICallback callback, Function5<String, String, String, String, Bitmap, Unit> moreMenuClick) {
        final String appId = finAppInfo.getAppId();
        final String menuId = param.optString("menuId");
        final String path = param.optString("path");
        final JSONObject menuParams = buildMenuParams(finAppInfo, param);
        if (menuParams == null) {
            callback.onFail();
            return;
        }
        CapsuleHandler capsuleHandler = FinAppProcessClient.INSTANCE.getCapsuleHandler();
        // The CapsuleHandler is used only when it exists and overrides getRegisteredMoreMenuItems,
        // which ReflectUtils checks by reflection. As on the server path, the caller is told of
        // success once the click is handed on; the handler's own result callbacks do nothing.
        boolean supportedMethod = ReflectUtils.Companion.isMethodOverridden(capsuleHandler, "getRegisteredMoreMenuItems");
        if (capsuleHandler != null && supportedMethod) {
            capsuleHandler.onRegisteredMoreMenuItemClicked(host.getActivity(),
                    appId,
                    path,
                    menuId,
                    menuParams.toString(),
                    bitmap,
                    new IAppletHandler.IAppletCallback() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                        }

                        @Override
                        public void onFailure() {
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
            callback.onSuccess(null);
            return;
        }

        // Otherwise the work runs inside host.invokeAidlServer, which passes in the server
        // connection.
        host.invokeAidlServerApi("onRegisteredMoreMenuItemClicked", new Function1<IAppAidlServer, Object>() {
            @Override
            public Object invoke(IAppAidlServer server) {
                try {
                    // A stored callback takes priority over the server. Success is reported first,
                    // the callback runs, and then the host task is moved to the front.
                    if (moreMenuClick != null) {
                        callback.onSuccess(null);
                        moreMenuClick.invoke(appId, path, menuId, menuParams.toString(), bitmap);
                        host.moveTaskToFront();
                        return null;
                    }

                    // Any server result (success, cancel or error) only brings the host to the
                    // front. The caller is told of success as soon as the call is issued, not when
                    // the server answers.
                    server.onRegisteredMoreMenuItemClicked(appId, path, menuId, menuParams.toString(), bitmap, new ApiCallback.Stub() {
                        private void bringHostToFront() {
                            host.moveTaskToFront();
                        }

                        @Override
                        public void onSuccess(String response) {
                            bringHostToFront();
                        }

                        @Override
                        public void onCancel() {
                            bringHostToFront();
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            bringHostToFront();
                        }
                    });
                    callback.onSuccess(null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    callback.onFail();
                }
                return null;
            }
        });
    }

    /**
     * Builds the payload from the app's fields, with the incoming param nested under "params".
     * wechatLoginInfo is always present and is an empty object when FinAppInfo has none. Returns
     * null only on JSONException, which sendMenuItemClick treats as failure.
     */
    private JSONObject buildMenuParams(FinAppInfo finAppInfo, JSONObject param) {
        JSONObject menuParams = new JSONObject();
        try {
            menuParams.put("appTitle", finAppInfo.getAppTitle());
            menuParams.put("appAvatar", finAppInfo.getAppAvatar());
            menuParams.put("appId", finAppInfo.getAppId());
            menuParams.put("appType", finAppInfo.getAppType());
            menuParams.put("userId", finAppInfo.getUserId());
            menuParams.put("cryptInfo", finAppInfo.getCryptInfo());
            menuParams.put("params", param);
            JSONObject wechatLoginInfo = new JSONObject();
            if (finAppInfo.getWechatLoginInfo() != null) {
                WechatLoginInfo info = finAppInfo.getWechatLoginInfo();
                wechatLoginInfo.put("phoneUrl", info.getPhoneUrl());
                wechatLoginInfo.put("profileUrl", info.getProfileUrl());
                wechatLoginInfo.put("wechatOriginId", info.getWechatOriginId());
            }
            menuParams.put("wechatLoginInfo", wechatLoginInfo);
            return menuParams;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void loadMenuIcon(String imageUrl, final FinCallback<Bitmap> callback) {
        // Captures a screenshot of the host view first; every branch falls back to it. When it is
        // also null, the callback gets error -1 with an empty message.
        final Bitmap dlgIcon = extractBitmap(host.getPageStack() == null ? null : host.getPageStack().getTopPage());
        if (TextUtils.isEmpty(imageUrl)) {
            if (dlgIcon == null) {
                callback.onError(-1, "");
            } else {
                callback.onSuccess(dlgIcon);
            }
            return;
        }
        if (URLUtil.isNetworkUrl(imageUrl)) {
            ImageLoader.Companion.get(activity).load(imageUrl, new BitmapCallback() {
                @Override
                public void onLoadFailure() {
                    if (dlgIcon == null) {
                        callback.onError(-1, "");
                    } else {
                        callback.onSuccess(dlgIcon);
                    }
                }

                @Override
                public void onLoadSuccess(Bitmap bitmap) {
                    callback.onSuccess(bitmap);
                }
            });
        } else {
            if (imageUrl.startsWith("finfile://")) {
                String convertedIconPath = AbsAppletDirProvider.convertFinFilePath(activity, host.getAppConfig(), imageUrl);
                Bitmap iconFinFile = BitmapFactory.decodeFile(convertedIconPath);
                if (iconFinFile == null) {
                    iconFinFile = dlgIcon;
                }
                if (iconFinFile == null) {
                    callback.onError(-1, "");
                } else {
                    callback.onSuccess(iconFinFile);
                }
            } else {
                String subIconUrl;
                // Drops a leading slash so the path can be appended to sourcePath. For example,
                // "/img/a.png" becomes sourcePath + "img/a.png"; no separator is added between
                // them.
                if (imageUrl.startsWith("/")) {
                    subIconUrl = imageUrl.substring(1);
                } else {
                    subIconUrl = imageUrl;
                }

                String sourcePath = host.getAppConfig().getMiniAppSourcePath(activity);
                String convertedIconPath = sourcePath + subIconUrl;
                Bitmap iconFile = null;
                // Decodes only files whose canonical path stays inside the source directory. A
                // "../" path that leaves it falls back to the screenshot.
                if (isInsideDir(sourcePath, convertedIconPath)) {
                    // When AppletCacheStore has the flag set for this app,
                    // HostMessenger.getSourceFile is called for the sub-path before decoding.
                    if (AppletCacheStore.isFlagSet(host.getAppId())) {
                        HostMessenger.getSourceFile(host, subIconUrl);
                    }
                    iconFile = BitmapFactory.decodeFile(convertedIconPath);
                }
                if (iconFile == null) {
                    iconFile = dlgIcon;
                }
                if (iconFile == null) {
                    callback.onError(-1, "");
                } else {
                    callback.onSuccess(iconFile);
                }
            }
        }
    }

    /**
     * Canonical paths resolve ".." and links before the comparison. Adding a separator to the
     * prefix stops "/a/src2" from counting as inside "/a/src". An IOException counts as outside.
     */
    private static boolean isInsideDir(String dirPath, String filePath) {
        try {
            String dir = new File(dirPath).getCanonicalPath();
            String file = new File(filePath).getCanonicalPath();
            return file.equals(dir) || file.startsWith(dir.endsWith(File.separator) ? dir : dir + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * With no host view there is no screenshot, so a failed icon lookup becomes an error.
     */
    private Bitmap extractBitmap(HostView hostView) {
        if (hostView == null) {
            return null;
        }
        return hostView.captureBitmap(false);
    }
}
