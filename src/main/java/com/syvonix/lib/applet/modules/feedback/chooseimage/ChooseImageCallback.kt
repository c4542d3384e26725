/*
 * Turns a chooseImage result into a list of ImageChooseFile values and hands it to subclasses.
 * onSuccess reads the tempFiles array and resolves each path to an absolute local path, skipping
 * entries it cannot use. Each file larger than 10 MiB is flagged. When nothing usable is left,
 * onSuccess calls handleFail with an empty JSON object, as the failure overloads do.
 */
package com.syvonix.lib.applet.modules.feedback.chooseimage

import android.content.Context
import android.content.Intent

import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.log.FLog

import java.io.File
import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

abstract class ChooseImageCallback(private val context: Context, type: Int) : ICallback {
    override fun onFail(obj: JSONObject?) {
        // A null failure payload becomes an empty object, so handleFail never gets null.
        handleFail(obj ?: JSONObject())
    }

    override fun onSuccess(obj: JSONObject?) {
        FLog.d("ChooseImageCallBack", "result = $obj")
        if (obj == null || !obj.has("tempFiles")) {
            onFail()
            return
        }
        // If tempFiles is present but not an array, the list is empty and the call ends in onFail.
        val tempFiles = obj.optJSONArray("tempFiles") ?: JSONArray()
        val isOverChoose = obj.optBoolean("isOverChoose", false)
        val count = tempFiles.length()

        val files: MutableList<ImageChooseFile> = ArrayList()
        for (i in 0 until count) {
            // Entries that are not objects or have no path are skipped, not treated as a failure.
            val item = tempFiles.optJSONObject(i) ?: continue
            if (!item.has("path")) {
                continue
            }
            val path = item.optString("path")
            // absPath is null when finContext or its appConfig is missing, and such entries are
            // dropped.
            val absPath = FinAppEnv.finContext?.appConfig
                    ?.getLocalFileAbsolutePath(context, path)
            if (absPath.isNullOrEmpty()) {
                continue
            }
            val imgFile = File(absPath)
            // The limit is 10 × 1024 × 1024 = 10485760 bytes. A file of exactly that size is not
            // flagged. A missing file reports length 0, so it is not flagged either.
            if (imgFile.length() > 10 * 1024 * 1024) {
                files.add(ImageChooseFile(imgFile, true))
            } else {
                files.add(ImageChooseFile(imgFile, false))
            }
        }

        if (files.isEmpty()) {
            onFail()
        } else {
            handleFiles(files, isOverChoose)
        }
    }

    abstract fun handleFail(obj: JSONObject)
    abstract fun handleFiles(files: List<ImageChooseFile>, isOverChoose: Boolean)

    /**
     * Reports the event name chooseImage with an empty JSON object as its parameters.
     */
    override fun getEvent(): Event {
        return Event("chooseImage", JSONObject().toString())
    }

    override fun startActivity(intent: Intent?) {
        // to do nothing
    }

    override fun startActivityForResult(intent: Intent?, requestCode: Int) {
        // to do nothing
    }

    /**
     * The no-argument failure reaches subclasses as handleFail with an empty object.
     */
    override fun onFail() {
        handleFail(JSONObject())
    }

    @Deprecated("Deprecated in Java")
    override fun onCancel() {
    }

    @Deprecated("Deprecated in Java")
    override fun onCancel(obj: JSONObject?) {
    }
}
