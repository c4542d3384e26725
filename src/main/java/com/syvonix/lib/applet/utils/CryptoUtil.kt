package com.syvonix.lib.applet.utils

import com.syvonix.finclip.sdkcore.manager.FinClipSDKCoreManager

/**
 * The one accessor of the SDK crypto core: every caller reaches the same core through
 * CryptoUtil.CoreManagerHolder.getCoreManager().
 */
object CryptoUtil {

    object CoreManagerHolder {
        private val manager: FinClipSDKCoreManager by lazy { FinClipSDKCoreManager.Builder().build() }

        fun getCoreManager(): FinClipSDKCoreManager {
            return manager
        }
    }
}
