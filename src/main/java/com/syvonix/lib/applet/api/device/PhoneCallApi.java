/*
 * Handles "makePhoneCall" by opening the system dialer pre-filled with the given number. The user
 * still has to place the call, and the callback reports only whether the dialer could be opened.
 */
package com.syvonix.lib.applet.api.device;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.api.CallbackHandlerKt;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.modules.log.FLog;

import org.json.JSONObject;

public class PhoneCallApi extends BaseApi {

    public PhoneCallApi(Context context) {
        super(context);
    }

    @Override
    public String[] apis() {
        return new String[]{"makePhoneCall"};
    }

    @Override
    public void invoke(String api, JSONObject param, final ICallback callback) {
        // The api name is not checked here. A missing or empty "phoneNumber" fails at once with no
        // detail.
        String phoneNumber = param.optString("phoneNumber");
        if (TextUtils.isEmpty(phoneNumber)) {
            callback.onFail();
        } else {
            //进入拨号盘
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_DIAL);
            // The "tel:" scheme is what lets ACTION_DIAL fill in the dialer; for example, "123"
            // becomes "tel:123".
            Uri data = Uri.parse("tel:" + phoneNumber);
            intent.setData(data);
            try {
                getContext().startActivity(intent);
                callback.onSuccess(null);
            } catch (Exception e) {
                e.printStackTrace();
                FLog.e("PhoneCallModule", null, e);
                // This path is reached when starting the activity throws, for example when no app
                // handles the intent. The exception is logged and also passed into the fail
                // result.
                callback.onFail(CallbackHandlerKt.apiFail("makePhoneCall", e));
            }
        }
    }
}
