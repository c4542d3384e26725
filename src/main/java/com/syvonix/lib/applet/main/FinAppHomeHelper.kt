package com.syvonix.lib.applet.main

import android.view.View
import com.syvonix.lib.applet.utils.ActivityScope
import org.json.JSONObject

/**
 * One per applet screen: starts the game once its service is ready and applies the game's
 * config updates, through the screen's GameManager.
 */
class FinAppHomeHelper private constructor(private val activity: FinAppHomeActivity) {

    private val gameManager: GameManager
        get() = GameManager.obtain(activity)

    /** The game service is ready: its container goes onto the applet screen. */
    fun start() {
        gameManager.attachTo(activity.getHost().contentLayout)
    }

    /** Applies the game's config update, a JSON object; "deviceOrientation" turns the screen. */
    fun update(params: String) {
        val orientation = JSONObject(params).optString("deviceOrientation")
        if (orientation.isNotEmpty()) {
            gameManager.setOrientation(orientation) {}
        }
    }

    /** The on-screen view the game draws into. */
    fun getGameCanvasView(): View? = gameManager.getGameContainer()

    companion object {
        private val scope by lazy { ActivityScope<FinAppHomeHelper>() }

        fun get(activity: FinAppHomeActivity): FinAppHomeHelper {
            return scope.getOrCreate(activity) { FinAppHomeHelper(activity) }
        }
    }
}
