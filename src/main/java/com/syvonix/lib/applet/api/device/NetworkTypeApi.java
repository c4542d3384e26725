/*
 * Answers the "getNetworkType" call by reading the device network type through NetworkStatusUtils,
 * normalising it, and returning it to the callback as a JSON object under "networkType".
 */
package com.syvonix.lib.applet.api.device;

import android.content.Context;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.modules.common.NetworkStatusUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkTypeApi extends BaseApi {

    public NetworkTypeApi(Context context) {
        super(context);
    }

    @Override
    public String[] apis() {
        return new String[]{"getNetworkType"};
    }

    @Override
    public void invoke(String api, JSONObject param, ICallback callback) {
        if ("getNetworkType".equals(api)) {
            String netType = NetworkStatusUtils.getNetworkType(getContext());
            // A null reading means no usable network and is reported as "none"; any other value is
            // lower-cased, so a reading of "WIFI" comes back as "wifi".
            if (netType == null) {
                netType = "none";
            } else {
                netType = netType.toLowerCase();
            }
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("networkType", netType);
                callback.onSuccess(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onFail();
            }
        }
    }
}
