/*
 * Handles "operateWXData" calls, acting only when data.api_name is "webapi_getuserinfo". It asks
 * AppletScopeManager for the scope.userInfo permission and records the outcome. If granted, it
 * fetches user info from the host over AIDL and reshapes the JSON reply into a userInfo object.
 * Default fields fill any gaps, and the object is wrapped in data beside empty signature fields. A
 * denial is routed to CallbackHandlerKt.authDeny with the event name.
 */
package com.syvonix.lib.applet.api.misc2;

import android.os.RemoteException;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.api.CallbackHandlerKt;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.ipc.ApiCallback;
import com.syvonix.lib.applet.ipc.IAppAidlServer;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest;
import com.syvonix.lib.applet.modules.log.FLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

public class OperateWxDataApi extends BaseApi {

    private final Host host;

    public OperateWxDataApi(Host host) {
        super(host.getActivity());
        this.host = host;
    }

    @Override
    public String[] apis() {
        return new String[]{"operateWXData"};
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void invoke(final String event, JSONObject param, final ICallback callback) {
        try {
            // getJSONObject and getString throw JSONException when "data" or "api_name" is
            // missing. The catch at the end turns that into onFail.
            JSONObject dataJson = param.getJSONObject("data");
            String actionApi = dataJson.getString("api_name");
            if ("webapi_getuserinfo".equals(actionApi)) {
                final AppletScopeManager scopeManager = new AppletScopeManager(getContext(), host.getAppId());
                ScopeRequest request = new ScopeRequest();
                request.addScope("scope.userInfo");
                // The request is flagged with setAlwaysRequest(true). requestScope reports the
                // decision through the Boolean callback below.
                request.setAlwaysRequest(true);
                scopeManager.requestScope(host, request, new Function1<Boolean, Unit>() {
                    @Override
                    public Unit invoke(Boolean success) {
                        // The result is recorded for scope.userInfo before branching, whether it
                        // was granted or denied.
                        scopeManager.authResultCallback("scope.userInfo", success);
                        if (success) {
                            host.invokeAidlServerApi("getUserInfo", new Function1<IAppAidlServer, Object>() {
                                @Override
                                public Object invoke(IAppAidlServer server) {
                                    try {
                                        server.getUserInfo(new ApiCallback.Stub() {
                                            @Override
                                            public void onSuccess(String response) {
                                                // A null or empty reply becomes an empty map. put
                                                // with a null value then leaves nickName and
                                                // avatarUrl out of userObj instead of storing nulls.
                                                Map<String, Object> userMap = null;
                                                if (response != null && !response.isEmpty()) {
                                                    userMap = new Gson().fromJson(response, new TypeToken<Map<String, Object>>(){}.getType());
                                                }
                                                if (userMap == null) {
                                                    userMap = new HashMap<>();
                                                }
                                                try {
                                                    JSONObject jsonObject = new JSONObject();
                                                    JSONObject dataObj = new JSONObject();
                                                    JSONObject userObj = new JSONObject();
                                                    userObj.put("nickName", userMap.get("nickName"));
                                                    userObj.put("avatarUrl", userMap.get("avatarUrl"));
                                                    // These defaults are written first so the loop below
                                                    // can override them with any key the host sends.
                                                    // Gson reads numbers as Double, so a reply
                                                    // {"gender":1} ends with gender 1.0 in place of "0".
                                                    userObj.put("gender", "0");
                                                    userObj.put("city", "");
                                                    userObj.put("province", "");
                                                    userObj.put("country", "");
                                                    userObj.put("language", "zh-CN");
                                                    for (String key : userMap.keySet()) {
                                                        userObj.put(key, userMap.get(key));
                                                    }
                                                    dataObj.put("userInfo", userObj);
                                                    // signature, encryptedData, rawData and iv are
                                                    // always empty strings.
                                                    dataObj.put("signature", "");
                                                    dataObj.put("encryptedData", "");
                                                    dataObj.put("rawData", "");
                                                    dataObj.put("iv", "");
                                                    jsonObject.put("data", dataObj);
                                                    callback.onSuccess(jsonObject);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    callback.onFail();
                                                }
                                            }

                                            @Override
                                            public void onError(int i, String msg) {
                                                // A host error becomes a plain failure without
                                                // details; a cancel is passed through as a cancel.
                                                callback.onFail();
                                            }

                                            @Override
                                            public void onCancel() {
                                                callback.onCancel();
                                            }
                                        });
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                        callback.onFail();
                                    }
                                    return null;
                                }
                            });
                        } else {
                            CallbackHandlerKt.authDeny(callback, event);
                        }
                        return null;
                    }
                });
            } else {
                callback.onFail();
            }
        } catch (JSONException e) {
            FLog.e("OperateWXData", null, e);
            callback.onFail();
        }
    }
}
