/*
 * Collects camera options through chained setters, then launches the camera activity for a result.
 * If EasyCameraActivity is still active, capture waits for its destroy callback before launching.
 * Otherwise it replaces any leftover callback with a no-op and launches at once. Options are read
 * only at launch, so setters called before a deferred launch still take effect.
 */
package com.syvonix.lib.applet.f.a.camera

import android.app.Activity
import com.syvonix.lib.applet.externallib.easyphotos.easyphotos.ui.EasyCameraActivity
import com.syvonix.lib.applet.media.capture.camera.options.CameraOptions
import com.syvonix.lib.applet.main.getCameraIntent

class CameraLauncher(private val activity: Activity) {
    /**
     * One options object serves every capture call on this launcher, so settings persist across
     * launches.
     */
    private val options = CameraOptions.create(activity)
    // Callers pass the longest recording in milliseconds.
    fun setMaxCount(maxCount: Int): CameraLauncher {
        // The value is stored unchanged as maxDuration, and no range check happens here.
        options.maxDuration = maxCount
        return this
    }

    // Callers pass whether the front camera is used.
    fun setCompress(compress: Boolean): CameraLauncher {
        // The flag is written unchanged to useFrontCamera.
        options.useFrontCamera = compress
        return this
    }

    fun setStoredDirPath(storedDirPath: String): CameraLauncher {
        options.storedDirPath = storedDirPath
        return this
    }

    fun setCaptureType(captureType: String): CameraLauncher {
        options.captureType = captureType
        return this
    }

    private fun startCamera(appId: String, requestCode: Int) {
        // prepare runs on every launch, including a deferred one, before the intent is built.
        options.prepare(activity)
        val intent = activity.getCameraIntent(appId)
        // The outcome arrives in the activity's onActivityResult under requestCode.
        activity.startActivityForResult(intent, requestCode)
    }

    fun capture(appId: String, requestCode: Int) {
        if (EasyCameraActivity.isActive()) {
            EasyCameraActivity.setOnDestroyListener(object : EasyCameraActivity.OnDestroyListener {
                override fun onDestroyed() {
                    startCamera(appId, requestCode)
                }
            })
        } else {
            // 当调用到这里时，需要清理掉上次拍摄时传递的回调函数
            EasyCameraActivity.setOnDestroyListener(object : EasyCameraActivity.OnDestroyListener {
                override fun onDestroyed() = Unit
            })
            startCamera(appId, requestCode)
        }
    }
}
