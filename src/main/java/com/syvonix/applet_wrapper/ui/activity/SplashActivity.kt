/*
 * Shows a splash layout and, once privacy consent is known, launches a mini program through
 * FinAppClient, closing itself when that launch reports success. Without stored consent a
 * PrivacyDialog asks for it: confirming stores true, initialises the SDK through FinAppInitTools
 * and then launches, while declining stores false and finishes. With stored consent the launch is
 * posted one second later on the main looper. The launch uses offline mode only when both zip
 * assets are bundled, copying them into cacheDir first, and switches to the online request if any
 * step throws.
 */
package com.syvonix.applet_wrapper.ui.activity

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.syvonix.applet_wrapper.R
import com.syvonix.applet_wrapper.tool.FinAppInitTools
import com.syvonix.applet_wrapper.tool.PrivacyTools
import com.syvonix.applet_wrapper.ui.dialog.PrivacyDialog
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import java.io.File

class SplashActivity : BaseActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        
        // The stored consent flag decides whether the dialog is shown or the launch is scheduled
        // straight away.
        if (PrivacyTools.isPrivacyConfirm(this)) {
            startAppletDelay()
        } else {
            PrivacyDialog(this, 
                { onPrivacyConfirm() },
                { onPrivacyCancel() }
            ).show()
        }
    }
    
    private fun onPrivacyConfirm() {
        PrivacyTools.setPrivacyConfirm(this, true)
        // startApplet is reached only from the success callback of SDK initialisation; the failure
        // callback takes no action.
        FinAppInitTools.initFinSDK(application, {
            startApplet()
        }, {
        })
    }
    
    private fun onPrivacyCancel() {
        PrivacyTools.setPrivacyConfirm(this, false)
        finish()
    }
    
    private fun startAppletDelay() {
        // Keeps the splash on screen for 1000 ms before launching.
        Handler(Looper.getMainLooper()).postDelayed({
            startApplet()
        }, 1000)
    }
    
    private fun startApplet() {
        // Lists the asset root; a null result is treated as empty, so both checks fail and the
        // online path is taken.
        val files = assets.list("") ?: emptyArray()
        // Both archives are required; if only one is bundled, the online request is used.
        val hasOfflineFiles = files.contains("offlineMiniprogram.zip") && 
                              files.contains("offlineFramework.zip")
        
        val requestCallback = object : FinCallback<String> {
            // Only success closes the splash; errors and progress updates leave it open.
            override fun onSuccess(result: String) { finish() }
            override fun onError(code: Int, message: String) {}
            override fun onProgress(progress: Int, message: String) {}
        }
        
        if (hasOfflineFiles) {
            startOfflineApplet(requestCallback)
        } else {
            startOnlineApplet(requestCallback)
        }
    }
    
    private fun startOfflineApplet(callback: FinCallback<String>) {
        try {
            val miniprogramFile = File(cacheDir, "offlineMiniprogram.zip")
            // Any earlier copy is deleted so that each launch rewrites the file from the bundled
            // asset.
            if (miniprogramFile.exists()) miniprogramFile.delete()
            // The whole archive is read into memory, and use closes the asset stream.
            miniprogramFile.writeBytes(assets.open("offlineMiniprogram.zip").use { it.readBytes() })
            
            val frameworkFile = File(cacheDir, "offlineFramework.zip")
            if (frameworkFile.exists()) frameworkFile.delete()
            frameworkFile.writeBytes(assets.open("offlineFramework.zip").use { it.readBytes() })
            
            val request = IFinAppletRequest.fromAppId("https://api.finclip.com", "YOUR_APPLET_ID")
            // These paths must match the files written above, with the framework archive passed
            // first and the mini program archive second.
            request.setOfflineParams(
                "$cacheDir/offlineFramework.zip",
                "$cacheDir/offlineMiniprogram.zip"
            )
            request.setSingleTask(true)
            request.setHideMiniProgramCloseButton(true)
            
            FinAppClient.appletApiManager.startApplet(this, request, callback)
        } catch (e: Exception) {
            e.printStackTrace()
            startOnlineApplet(callback)
        }
    }
    
    private fun startOnlineApplet(callback: FinCallback<String>) {
        val request = IFinAppletRequest.fromAppId("https://api.finclip.com", "YOUR_APPLET_ID")
        request.setSingleTask(true)
        request.setHideMiniProgramCloseButton(true)
        FinAppClient.appletApiManager.startApplet(this, request, callback)
    }
}
