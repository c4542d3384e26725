package com.syvonix.lib.applet.main

import android.app.Activity
import android.content.Intent
import com.syvonix.lib.applet.externallib.easyphotos.easyphotos.ui.EasyCameraActivity
import com.syvonix.lib.applet.media.capture.camera.options.CameraOptions

/**
 * The intent of the camera screen for applet [appId], carrying the options the launcher prepared
 * last (CameraOptions.prepare).
 */
fun Activity.getCameraIntent(appId: String): Intent {
    val intent = Intent(this, EasyCameraActivity::class.java).putExtra("appId", appId)
    CameraOptions.current?.let {
        intent.putExtra(EasyCameraActivity.EXTRA_CAPTURE_TYPE, it.captureType)
            .putExtra(EasyCameraActivity.EXTRA_STORED_DIR, it.storedDirPath)
            .putExtra(EasyCameraActivity.EXTRA_MAX_DURATION, it.maxDuration)
            .putExtra(EasyCameraActivity.EXTRA_USE_FRONT_CAMERA, it.useFrontCamera)
    }
    return intent
}
