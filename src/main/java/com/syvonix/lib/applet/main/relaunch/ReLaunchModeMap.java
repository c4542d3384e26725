/*
 * Maps each IFinAppletRequest.ReLaunchMode constant, by ordinal, to a case number for switch
 * statements: PARAMS_EXIST is 1, ONLY_PARAMS_DIFF 2, ALWAYS 3 and NEVER 4. Any constant not set
 * here keeps the default 0.
 */
package com.syvonix.lib.applet.main.relaunch;

import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest;

public final class ReLaunchModeMap {

    public static final int[] $SwitchMap$com$syvonix$lib$applet$sdk$api$request$IFinAppletRequest$ReLaunchMode = new int[IFinAppletRequest.ReLaunchMode.values().length];

    static {
        $SwitchMap$com$syvonix$lib$applet$sdk$api$request$IFinAppletRequest$ReLaunchMode[IFinAppletRequest.ReLaunchMode.PARAMS_EXIST.ordinal()] = 1;
        $SwitchMap$com$syvonix$lib$applet$sdk$api$request$IFinAppletRequest$ReLaunchMode[IFinAppletRequest.ReLaunchMode.ONLY_PARAMS_DIFF.ordinal()] = 2;
        $SwitchMap$com$syvonix$lib$applet$sdk$api$request$IFinAppletRequest$ReLaunchMode[IFinAppletRequest.ReLaunchMode.ALWAYS.ordinal()] = 3;
        $SwitchMap$com$syvonix$lib$applet$sdk$api$request$IFinAppletRequest$ReLaunchMode[IFinAppletRequest.ReLaunchMode.NEVER.ordinal()] = 4;
    }
}
