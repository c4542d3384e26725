/*
 * Runs the "scanCode" flow: invoke checks that the applet has an id and asks the scope manager for
 * "scope.camera". On a grant, startScan requests the Android CAMERA permission and launches the
 * scanner with request code 32, which onActivityResult picks up. When the scanned text is a
 * network URL, it is first tried as an encrypted applet link so that a page path can be filled in.
 * Every outcome ends in buildResult, which shapes the JSON returned to the applet. The decrypt
 * helper is created on first need, reused for later scans, and released in onDestroy.
 */
package com.syvonix.lib.applet.api.device;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.URLUtil;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.api.CallbackHandlerKt;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.AppletDecryptHelper;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.model.StartAppletDecryptInfo;
import com.syvonix.lib.applet.model.StartParams;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest;
import com.syvonix.lib.applet.modules.barcode.zxing.integration.android.IntentIntegrator;
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback;
import com.syvonix.lib.applet.modules.ext.JsonKt;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.modules.permission.PermissionKt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanCodeApi extends BaseApi {
    /**
     * Supplies the activity, the current app id and the config. Its app id is read again when a
     * scan returns, to compare with the scanned code.
     */
    private final Host host;
    /**
     * Created lazily on the first URL result and kept so that later scans reuse it. It stays null
     * until then, which onDestroy checks.
     */
    private AppletDecryptHelper appletHelper;

    public ScanCodeApi(Host host) {
        super(host.getActivity());
        this.host = host;
    }

    @Override
    public String[] apis() {
        return new String[]{"scanCode"};
    }

    @Override
    public void invoke(final String api, final JSONObject param, final ICallback callback) {
        // Without an app id there is nothing to key the scope manager on, so the call fails before
        // any prompt appears.
        String appId = host.getAppId();
        if (TextUtils.isEmpty(appId)) {
            callback.onFail();
            return;
        }
        // Both options are read now because the scope request is asynchronous and its callback
        // captures them. startScan accepts a null list and falls back to the default formats.
        final boolean onlyFromCamera = param.optBoolean("onlyFromCamera", false);
        final List<String> scanTypesList = JsonKt.toList(param.optJSONArray("scanType"));
        ScopeRequest scopeRequest = new ScopeRequest();
        scopeRequest.addScope("scope.camera");

        final AppletScopeManager scopeManager = new AppletScopeManager(getContext(), appId);
        scopeManager.requestScope(host, scopeRequest, new Function1<Boolean, Unit>() {
            @Override
            public Unit invoke(Boolean hasAuth) {
                if (hasAuth) {
                    startScan(api, onlyFromCamera, scanTypesList, scopeManager, callback);
                } else {
                    // The refusal is reported back to the scope manager before the applet gets the
                    // auth-deny result.
                    scopeManager.authResultCallback("scope.camera", false);
                    CallbackHandlerKt.authDeny(callback, api);
                }
                return null;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, ICallback callback) {
        // 32 is the request code that startScan passes to startActivityForResult. Results with
        // other codes are ignored without touching the callback.
        if (requestCode != 32) {
            return;
        }
        // Any non-OK result, such as the user backing out of the scanner, is reported as a
        // cancel-style failure.
        if (resultCode != Activity.RESULT_OK) {
            CallbackHandlerKt.cancelAsFail(callback);
            return;
        }
        if (data == null) {
            callback.onFail();
            return;
        }
        //scan success
        String result = data.getStringExtra("result");
        String scanType = data.getStringExtra("scanType");
        // Only http or https text is tried as an applet link. Anything else, including a null
        // result, goes straight to a plain result.
        if (null != result && URLUtil.isNetworkUrl(result)) {
            FinAppConfig finAppConfig = host.getFinAppConfig();
            if (null == appletHelper) {
                appletHelper = new AppletDecryptHelper(finAppConfig);
            }
            appletHelper.decrypt(getContext(), finAppConfig, result, new FinSimpleCallback<StartAppletDecryptInfo>() {
                @Override
                public void onSuccess(StartAppletDecryptInfo info) {
                    String appId = info.getAppId();
                    String currAppId = host.getAppId();
                    JSONObject jsonObject;
                    // Only a code that decrypts to the running applet's own id gets a page path. A
                    // code for another applet is returned like any other scan.
                    if (null != appId && appId.equals(currAppId)) {
                        //当前小程序的码
                        StartParams startParams = info.startParams;
                        String path = null;
                        if (startParams != null) {
                            path = startParams.getPath();
                            String query = startParams.getQuery();
                            // The path gets "?" followed by the query: path "pages/index" with
                            // query "a=1" gives "pages/index?a=1", and a null query leaves
                            // "pages/index?". A null or empty path skips this step, so no query is
                            // attached.
                            if (null != path && !path.isEmpty()) {
                                path += "?";
                                if (null != query) {
                                    path += query;
                                }
                            }
                        }
                        // With no start params or a null path, a code for the current applet still
                        // returns an empty-string path. This sets it apart from other codes, where
                        // the path key is left out.
                        if (path != null) {
                            jsonObject = buildResult(result, scanType, path, null);
                        } else {
                            jsonObject = buildResult(result, scanType, "", null);
                        }
                    } else {
                        //别的码
                        jsonObject = buildResult(result, scanType, null, null);
                    }
                    callback.onSuccess(jsonObject);
                }

                @Override
                public void onError(int code, String msg) {
                    // A decrypt failure is not an error for the caller: the scan is still reported
                    // as a success, just without a path.
                    FLog.w("ScanCodeModule", "decrypt applet info fail:" + msg);
                    callback.onSuccess(buildResult(result, scanType, null, null));
                }
            });
        } else {
            callback.onSuccess(buildResult(result, scanType, null, null));
        }
    }

    @Override
    public void onDestroy() {
        if (null != appletHelper) {
            appletHelper.release();
        }
    }

    /**
     * Builds the reply. rawData is the Base64 of the text's UTF-8 bytes with no line breaks, so
     * "abc" gives "YWJj". JSONObject.put with a null value drops the key, so a null result leaves
     * out rawData and result, and a null path leaves out path. When a rectangle is given, scanArea
     * is [left, top, width, height]; for RectF(10, 20, 110, 70) that is [10, 20, 100, 50].
     */
    public static JSONObject buildResult(String result, String scanType, String path, RectF rectF) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("charSet", "utf-8");
            String base64str = null;
            if (result != null) {
                base64str = Base64.encodeToString(result.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            }
            jsonObject.put("rawData", base64str);
            jsonObject.put("result", result);
            jsonObject.put("scanType", scanType);
            jsonObject.put("path", path);
            if (rectF != null) {
                jsonObject.put("scanArea", new JSONArray().put(rectF.left).put(rectF.top).put(rectF.width()).put(rectF.height()));
            }
        } catch (JSONException e) {
            // A put failure is only logged, and the partly filled object is still returned.
            e.printStackTrace();
        }
        return jsonObject;
    }

    private void startScan(final String api, final boolean onlyFromCamera, final List<String> scanTypesList, final AppletScopeManager scopeManager, final ICallback callback) {
        // The runtime permission is asked only after the scope was granted. Each of the three
        // outcomes reports to the scope manager for "scope.camera": true on grant, and false on
        // denial or in the disallow-by-applet branch.
        PermissionKt.askForPermissions(host.getActivity(), Manifest.permission.CAMERA).onGranted(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                scopeManager.authResultCallback("scope.camera", true);
                IntentIntegrator integrator = new IntentIntegrator(host.getActivity()).setOnlyFromCamera(onlyFromCamera);
                ArrayList<String> formats = new ArrayList<>();
                if (scanTypesList != null) {
                    if (scanTypesList.contains("qrCode")) {
                        formats.add("QR_CODE");
                    }
                    if (scanTypesList.contains("barCode")) {
                        formats.addAll(IntentIntegrator.BAR_CODE_TYPES);
                    }
                    if (scanTypesList.contains("datamatrix")) {
                        formats.add("DATA_MATRIX");
                    }
                    if (scanTypesList.contains("pdf417")) {
                        formats.add("PDF_417");
                    }
                }
                // Unknown names are skipped. An empty list, a null list, or one with only
                // unrecognised types falls back to QR_CODE plus every bar code type, while
                // ["pdf417"] alone gives just PDF_417.
                if (formats.isEmpty()) {
                    formats.add("QR_CODE");
                    formats.addAll(IntentIntegrator.BAR_CODE_TYPES);
                }
                // The scan intent is tied to the app id and started through the callback with code
                // 32, which is the code onActivityResult matches.
                Intent intent = integrator.setDesiredBarcodeFormats(formats).createScanIntent(host.getAppId());
                callback.startActivityForResult(intent, 32);
                return null;
            }
        }).onDenied(new Function1<String[], Unit>() {
            @Override
            public Unit invoke(String[] strings) {
                scopeManager.authResultCallback("scope.camera", false);
                // The refused permission names are passed on so the applet learns which ones were
                // denied.
                CallbackHandlerKt.unauthorized(callback, api, strings);
                return null;
            }
        }).onDisallowByApplet(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                scopeManager.authResultCallback("scope.camera", false);
                CallbackHandlerKt.disableAuthorized(callback, api);
                return null;
            }
        }).go();
    }
}
