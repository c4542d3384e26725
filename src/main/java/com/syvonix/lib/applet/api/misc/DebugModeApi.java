/*
 * Handles "setEnableDebug" by first checking whether the host's debug-mode setting lets the applet
 * change its own debug state. If it does, the code applies the WebView debug flag and stores the
 * new state per app id. When the state really changed, it closes the running applet so that it
 * restarts in the new mode. Host config wins: any of three fixed modes rejects the call before
 * anything is touched.
 */
package com.syvonix.lib.applet.api.misc;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.api.CallbackHandlerKt;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.ipc.IAppAidlServer;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.modules.ext.AsyncTasks;
import com.syvonix.lib.applet.storage.debug.AppletDebugConfig;
import com.syvonix.lib.applet.utils.MainHandler;
import com.syvonix.lib.applet.webview.WebView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public class DebugModeApi extends BaseApi {
    /**
     * Gives the app id, app type and config, the AIDL bridge used to finish the applet, and the
     * activity that is closed at the end.
     */
    private final Host host;

    public DebugModeApi(Host host) {
        super(host.getActivity());
        this.host = host;
    }

    @Override
    public String[] apis() {
        return new String[]{"setEnableDebug"};
    }

    @Override
    public void invoke(String api, final JSONObject param, final ICallback callback) {
        // A missing "enableDebug" reads as false, so the call turns debug off.
        final boolean enableDebug = param.optBoolean("enableDebug");

        setDebugMode(api, enableDebug, callback);
    }

    private void setDebugMode(String api, boolean enable, ICallback callback) {
        String appId = host.getAppId();
        // Release-forbidden mode blocks only apps whose type is "release". Other app types pass
        // this check and go on to the next two.
        if (TextUtils.equals(host.getFinAppInfo().getAppType(), "release") && host.getFinAppConfig().getAppletDebugMode() == FinAppConfig.AppletDebugMode.appletDebugModeForbiddenRelease) {
            callback.onFail(CallbackHandlerKt.apiFail(api, "App has set release forbidden, could not change"));
            return;
        }
        if (host.getFinAppConfig().getAppletDebugMode() == FinAppConfig.AppletDebugMode.appletDebugModeEnable) {
            callback.onFail(CallbackHandlerKt.apiFail(api, "App has set force enable, could not change"));
            return;
        }
        if (host.getFinAppConfig().getAppletDebugMode() == FinAppConfig.AppletDebugMode.appletDebugModeForbidden) {
            callback.onFail(CallbackHandlerKt.apiFail(api, "App has set force forbidden, could not change"));
            return;
        }
        // The WebView debug flag is set on the UI thread once the host config allows the change.
        final boolean enableDebug = enable;
        AsyncTasks.runOnUiThread(getContext(), new Function1<Context, Unit>() {
            @Override
            public Unit invoke(Context context) {
                WebView.Companion.setDebugEnabled(enableDebug);
                return null;
            }
        });
        // The stored state is keyed by app id. When it already matches the request, the call
        // succeeds with no toast and no restart, although the WebView flag above has still been
        // set.
        AppletDebugConfig debugConfig = new AppletDebugConfig(getContext(), appId);
        if (enable == debugConfig.isEnabled()) {
            callback.onSuccess(CallbackHandlerKt.apiOk(api));
            return;
        }
        debugConfig.setEnabled(enable);
        if (enable) {
            Toast.makeText(getContext(), getContext().getString(R.string.fin_applet_debug_mode, getContext().getString(R.string.fin_applet_debug_mode_enable)), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), getContext().getString(R.string.fin_applet_debug_mode, getContext().getString(R.string.fin_applet_debug_mode_disable)), Toast.LENGTH_SHORT).show();
        }
        // Restart is required for the new debug mode, so close the running applet shortly after
        MainHandler.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The running applet is finished through the AIDL server first, then the activity
                // itself. A RemoteException is only printed, so the activity is finished either
                // way.
                host.invokeAidlServerApi("finishRunningApplet", new Function1<IAppAidlServer, Object>() {
                    @Override
                    public Object invoke(IAppAidlServer iAppAidlServer) {
                        try {
                            iAppAidlServer.finishRunningApplet(host.getAppId());
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        host.getActivity().finish();
                        return null;
                    }
                });
            }
        }, 1500);
    }
}
