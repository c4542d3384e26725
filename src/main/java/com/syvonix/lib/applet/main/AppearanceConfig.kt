package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig

/**
 * The SDK config that applies in this process: the applet runtime's where an applet screen runs,
 * else the one the SDK was initialised with.
 */
object AppearanceConfig {

    fun getFinAppConfig(): FinAppConfig? =
        if (FinAppEnv.isAppletProcess) FinAppEnv.finAppConfig else FinAppClient.finAppConfig
}
