/*
 * Base for game API modules: keeps the activity, gives subclasses a lazily fetched GameManager and
 * an isGameApp check, and passes every ApiRegistry call, lifecycle hooks included, unchanged to
 * the inherited defaults. Subclasses supply getApis and override the lifecycle methods they need,
 * calling super first.
 */
package com.syvonix.lib.applet.api.game

import android.content.Intent
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.invoke.ApiRegistry
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.GameManager
import org.json.JSONObject

abstract class AbstractGameModule(val activity: FinAppHomeActivity) : ApiRegistry {

    /**
     * Looked up on first use, so a module that never touches it never fetches it.
     */
    val gameManager: GameManager by lazy { GameManager.obtain(activity) }

    override fun invokeAsync(event: String, data: String, callback: ICallback) {
        super.invokeAsync(event, data, callback)
    }

    override fun invokeSync(event: String, data: String): String? {
        return super.invokeSync(event, data)
    }

    override fun apis(): Array<String> {
        return super.apis()
    }

    /**
     * Read on every call rather than cached; subclasses use it to gate their listeners and hooks
     * so non-game apps skip them.
     */
    fun isGameApp(): Boolean {
        return activity.getHost().finAppInfo.isGame
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback?) {
        super.onActivityResult(requestCode, resultCode, data, callback)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
    }

    @Suppress("DEPRECATION")
    @Deprecated(
        "Do not use this, use IApiInner.invokeAsync(String, String, ICallback)",
        ReplaceWith("com.syvonix.lib.applet.interfaces.inner.IApiInner.invokeAsync")
    )
    override fun invoke(event: String, data: JSONObject, callback: ICallback) {
        super.invoke(event, data, callback)
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

}
