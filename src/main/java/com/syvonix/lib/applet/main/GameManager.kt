/*
 * Keeps one game container per activity through ActivityScope, along with the game service, the
 * APIs manager and the loaded fonts. attachTo, getGameContainer and capturePicture only have a
 * container after setUp has run; before that they do nothing or give null. sendEvent goes to the
 * service set by setUp.
 */
package com.syvonix.lib.applet.main

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.main.game.GameWebViewContainer
import com.syvonix.lib.applet.service.GameService
import com.syvonix.lib.applet.utils.ActivityScope
import java.io.File

/**
 * One per activity: the game applet's screen container, its service and the fonts it loaded.
 */
class GameManager private constructor(private val activity: Activity) {

    private var gameService: GameService? = null
    private var apisManager: ApisManager? = null
    private var gameContainer: GameWebViewContainer? = null
    private val fonts = HashMap<String, Typeface>()

    fun setUp(gameService: GameService, apisManager: ApisManager) {
        this.gameService = gameService
        this.apisManager = apisManager
        // A repeated setUp replaces the service and the manager but keeps the first container, so
        // an attached container stays the same view.
        if (gameContainer == null) {
            gameContainer = GameWebViewContainer(activity)
        }
    }

    fun attachTo(parent: ViewGroup) {
        // The container is removed from any former parent first, because addView throws for a view
        // that already has one.
        val container = gameContainer ?: return
        (container.parent as? ViewGroup)?.removeView(container)
        parent.addView(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun getGameContainer(): View? = gameContainer

    /** Draws the game container as it is on screen; null while it has no size. */
    fun capturePicture(snapShotWholePage: Boolean, onGet: (Bitmap?) -> Unit) {
        val view = gameContainer
        // A view not yet laid out has zero width or height, which createBitmap rejects, so the
        // callback gets null.
        if (view == null || view.width <= 0 || view.height <= 0) {
            onGet(null)
            return
        }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        onGet(bitmap)
    }

    /** Loads a font file and returns the family name the game refers to it by. */
    fun loadFont(file: File): String {
        // The file name "Roboto-Bold.ttf" gives the family "Roboto-Bold". A later file with the
        // same name replaces the earlier typeface.
        val family = file.nameWithoutExtension
        fonts[family] = Typeface.createFromFile(file)
        return family
    }

    fun setOrientation(value: String, onDone: () -> Unit) {
        // "landscape" follows the sensor across both landscape sides, while the Left and Right
        // values fix one side. Other values give UNSPECIFIED.
        activity.requestedOrientation = when (value) {
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            "landscapeLeft" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            "landscapeRight" -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        onDone()
    }

    fun sendEvent(event: String, params: String) {
        gameService?.sendEvent(event, params)
    }

    companion object {
        private val scope by lazy { ActivityScope<GameManager>() }

        fun obtain(activity: Activity): GameManager {
            return scope.getOrCreate(activity) { GameManager(it) }
        }
    }
}
