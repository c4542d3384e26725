/*
 * Keeps imageList as the grid's data. Picked images are appended after being copied to the cache
 * and uploaded in turn by uploadImageAt, and deleting one restores the add tile.
 * refreshImageSection must be called after each change to the list to update the count label.
 * Submission is shared with the unshown click listeners: they call uploadEvidenceImages, submit or
 * submitWithImages, and the submitting flag is cleared on every outcome. A successful submit opens
 * the success screen and calls finishAll.
 */
package com.syvonix.lib.applet.modules.feedback

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.getAppId
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.ext.toast
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.netdisk.NetDiskManager
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.rest.model.FeedbackReq
import java.io.File

/**
 * The feedback form of one type (QUESTION_TYPE: "dysfunction", "proSuggestion" or "complaint",
 * with the chosen QUESTION_SUB_TYPE): a description and up to MAX_IMAGE_COUNT evidence images.
 * Each picked image is uploaded through the net disk at once and listed with the id it got; the
 * submit button (SubmitButtonClickListener) validates the form and sends it with the image ids.
 * A complaint also links to the hint about combined complaints.
 */
class FeedBackSubmitActivity : BaseFeedBackActivity() {

    /**
     * Read from the launching intent; missing extras become "".
     */
    lateinit var appId: String
    lateinit var questionType: String
    lateinit var contentInput: EditText

    private var subType: String = ""
    /**
     * Read and written through isSubmitting and setSubmitting. It is reset to false on each
     * outcome of submitWithImages.
     */
    private var submitting = false
    private lateinit var imageCountView: TextView
    private lateinit var imageAdapter: FeedbackImageAdapter
    /**
     * Starts with one entry whose isImg the code never sets. It is the tile that opens the picker,
     * so the list is never empty.
     */
    private val imageList: MutableList<FeedbackQuestionImg> = mutableListOf(FeedbackQuestionImg())
    private var loadingDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_feedback_submit)
        appId = getAppId(intent).nullToEmpty()
        questionType = intent.getStringExtra(EXTRA_QUESTION_TYPE).nullToEmpty()
        subType = intent.getStringExtra(EXTRA_QUESTION_SUB_TYPE).nullToEmpty()

        val navigationBar = findViewById<NavigationBar>(R.id.navigationBar)
        // Any type other than the two named ones gets the complaint title.
        navigationBar.setTitle(getString(when (questionType) {
            "proSuggestion" -> R.string.fin_applet_fdbk_product_suggestions
            "dysfunction" -> R.string.fin_applet_fdbk_abnormal_function
            else -> R.string.fin_applet_fdbk_complaint_and_report
        }))
        contentInput = findViewById(R.id.et_content)
        imageCountView = findViewById(R.id.tv_img_count)

        // The first handler opens the picker only for the non-image tile. The second removes an
        // entry and adds a new tile when none is left, so the user can always pick again.
        imageAdapter = FeedbackImageAdapter(this, { item ->
            if (!item.isImg) pickImages()
        }, { item ->
            imageList.remove(item)
            if (imageList.none { !it.isImg }) imageList.add(FeedbackQuestionImg())
            imageAdapter.notifyDataSetChanged()
            refreshImageSection()
        })
        imageAdapter.setItems(imageList)
        findViewById<RecyclerView>(R.id.rv_images).apply {
            // Four columns, the same as MAX_IMAGE_COUNT. With four images and no tile, the grid is
            // exactly one row.
            layoutManager = GridLayoutManager(this@FeedBackSubmitActivity, 4)
            adapter = imageAdapter
        }
        refreshImageSection()

        val combineHint = findViewById<View>(R.id.tv_combine_hint)
        if (questionType == "complaint") {
            combineHint.visibility = View.VISIBLE
            combineHint.setOnClickListener(DebouncedClickListener(combineHint, 500, this))
        }
        val submitButton = findViewById<View>(R.id.btn_submit)
        submitButton.setOnClickListener(SubmitButtonClickListener(submitButton, 500, this))
    }

    fun showToast(message: String) {
        toast(message)
    }

    fun getImageList(): MutableList<FeedbackQuestionImg> = imageList

    /**
     * Counts only real images and excludes the add tile. For example, two images plus the tile
     * gives 2.
     */
    fun getImageCount(): Int = imageList.count { it.isImg }

    fun hasEvidenceImages(): Boolean = getImageCount() > 0

    fun getMaxImageCount(): Int = MAX_IMAGE_COUNT

    fun getImageAdapter(): FeedbackImageAdapter = imageAdapter

    fun isSubmitting(): Boolean = submitting

    fun setSubmitting(submitting: Boolean) {
        this.submitting = submitting
    }

    fun refreshImageSection() {
        // For example, with two images the label is formatted with 2 and 4.
        imageCountView.text = getString(R.string.fin_applet_fdbk_report_evidence_img, getImageCount(), MAX_IMAGE_COUNT)
    }

    private fun showLoading() {
        // Created once and reused. It cannot be cancelled, so it stays up until hideLoading is
        // called on upload or submit.
        if (loadingDialog == null) {
            loadingDialog = ProgressDialog(this).apply {
                setMessage(getString(R.string.fin_applet_loading))
                setCancelable(false)
            }
        }
        loadingDialog?.show()
    }

    fun hideLoading() {
        loadingDialog?.dismiss()
    }

    /**
     * The images were uploaded when they were picked, so this only hands on their ids, joined by
     * commas.
     */
    fun uploadEvidenceImages(callback: FinSimpleCallback<String>) {
        try {
            // Only image entries contribute. With no images the result is "".
            callback.onSuccess(imageList.filter { it.isImg }.joinToString(",", transform = IdSelector))
        } catch (e: Exception) {
            UploadErrorHandler(callback).invoke(e)
        }
    }

    fun submit() {
        // Sends the form with an empty screenShot field.
        submitWithImages("")
    }

    fun submitWithImages(ids: String) {
        val host = FinAppEnv.finContext
        // Without a host context nothing is sent. The flag is cleared and the failure message
        // shows with an empty reason.
        if (host == null) {
            setSubmitting(false)
            showToast(getString(R.string.fin_applet_fdbk_report_submit_fail, ""))
            return
        }
        val appInfo = host.finAppInfo
        val req = FeedbackReq(
            type = questionType,
            subType = subType,
            desc = contentInput.text.toString(),
            screenShot = ids,
            appId = appId,
            appName = appInfo.appTitle.nullToEmpty(),
            appVersion = appInfo.appVersion.nullToEmpty(),
            sysType = "Android",
            deviceBrand = Build.BRAND.nullToEmpty(),
            deviceModel = Build.MODEL.nullToEmpty()
        )
        showLoading()
        // Both callbacks switch to the UI thread before touching the dialog, the flag or the
        // screen.
        NetDiskManager.instance.submitFeedback(host.finStoreConfig, req, {
            runOnUiThread {
                hideLoading()
                setSubmitting(false)
                // The question type is passed on so the success screen knows which form was sent.
                startActivity(Intent(this, FeedBackSubmitSuccessActivity::class.java)
                    .putExtra(EXTRA_QUESTION_TYPE, questionType))
                finishAll()
            }
        }, { error ->
            FLog.e(TAG, "submit feedback failed: $error")
            runOnUiThread {
                hideLoading()
                setSubmitting(false)
                showToast(getString(R.string.fin_applet_fdbk_report_submit_fail, error))
            }
        })
    }

    /**
     * Uploads files[index], then (from UploadCallback) the ones after it; callback hears of the
     * end of the last one or of the first failure.
     */
    fun uploadImageAt(files: List<File>, index: Int, callback: FinCallback<String>?) {
        val host = FinAppEnv.finContext
        // Without a host context the dialog closes and callback is not called, so the remaining
        // files are not uploaded.
        if (host == null) {
            hideLoading()
            showToast(getString(R.string.fin_applet_fdbk_report_upload_img_fail))
            return
        }
        // index must lie within files. The first call passes 0.
        val file = files[index]
        NetDiskManager.instance.compatUploadFile(this, host.finStoreConfig, file,
            UploadCallback(this, index, files, callback, file))
    }

    private fun pickImages() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .setType("image/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        startActivityForResult(intent, REQUEST_PICK_IMAGES)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Ignores other requests, cancelled picks and empty results.
        if (requestCode != REQUEST_PICK_IMAGES || resultCode != Activity.RESULT_OK || data == null) return
        val uris = ArrayList<Uri>()
        val clip = data.clipData
        // A multiple selection arrives as clip data, a single one as the intent's data.
        if (clip != null) {
            for (i in 0 until clip.itemCount) uris.add(clip.getItemAt(i).uri)
        } else {
            data.data?.let { uris.add(it) }
        }
        // For example, with one image held and five picked, room is 3. The first three are copied,
        // and any that cannot be read are dropped, so fewer may be uploaded.
        val room = MAX_IMAGE_COUNT - getImageCount()
        val files = uris.take(room).mapNotNull { copyToCache(it) }
        if (files.isEmpty()) return
        showLoading()
        // Upload starts at the first file. With a null callback the caller asks for no outcome
        // report.
        uploadImageAt(files, 0, null)
    }

    /** The picked image as a file the upload can send; null when it cannot be read. */
    private fun copyToCache(uri: Uri): File? {
        return try {
            // Failures to read, create or copy are logged and the image is skipped.
            val dir = File(cacheDir, "feedback").apply { mkdirs() }
            // The name combines the current time with the hash of the URI's last segment, or 0
            // when there is none.
            val file = File(dir, "img_${System.currentTimeMillis()}_${uri.lastPathSegment?.hashCode() ?: 0}.jpg")
            // A null stream makes the whole expression null and returns null. An opened stream
            // yields the copied byte count.
            contentResolver.openInputStream(uri)?.use { input ->
                file.outputStream().use { input.copyTo(it) }
            } ?: return null
            file
        } catch (e: Exception) {
            FLog.e(TAG, "read picked image failed: $uri", e)
            null
        }
    }

    companion object {
        private const val TAG = "FeedBackSubmitActivity"
        const val EXTRA_QUESTION_TYPE = "QUESTION_TYPE"
        const val EXTRA_QUESTION_SUB_TYPE = "QUESTION_SUB_TYPE"
        private const val MAX_IMAGE_COUNT = 4
        private const val REQUEST_PICK_IMAGES = 1001
    }
}
