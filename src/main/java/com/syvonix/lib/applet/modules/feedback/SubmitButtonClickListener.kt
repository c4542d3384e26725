/*
 * Checks the feedback form when the submit button is clicked and, if the form passes, starts the
 * submission, uploading the evidence images first when there are any. The activity's submitting
 * flag is set before any upload or submit begins, and a click that finds it already set goes no
 * further.
 */
package com.syvonix.lib.applet.modules.feedback

import android.view.View
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback

class SubmitButtonClickListener(
    private val button: View,
    private val delay: Long,
    private val activity: FeedBackSubmitActivity
) : View.OnClickListener {
    override fun onClick(v: View?) {
        button.isClickable = false
        // Validation failures only skip the submit; the button is re-enabled either way
        run validation@{
            // 'proSuggestion' and 'dysfunction' need at least 10 characters, so a 9-character text
            // is rejected; any other type needs non-empty text plus at least one image.
            if (activity.questionType == "proSuggestion") {
                if (activity.contentInput.text.toString().length < 10) {
                    activity.showToast(activity.getString(R.string.fin_applet_fdbk_report_suggestion_not_less_than_10_words))
                    return@validation
                }
            } else if (activity.questionType == "dysfunction") {
                if (activity.contentInput.text.toString().length < 10) {
                    activity.showToast(activity.getString(R.string.fin_applet_fdbk_report_description_not_less_than_10_words))
                    return@validation
                }
            } else {
                if (activity.contentInput.text.toString().isEmpty()) {
                    activity.showToast(activity.getString(R.string.fin_applet_fdbk_report_content_hint))
                    return@validation
                }
                if (activity.getImageCount() < 1) {
                    activity.showToast(activity.getString(R.string.fin_applet_fdbk_report_need_evidence_img))
                    return@validation
                }
            }

            if (activity.isSubmitting()) {
                return@validation
            }
            // Set before the work starts, so a second click that arrives while the upload or
            // submit is running stops at the check above.
            activity.setSubmitting(true)
            if (activity.hasEvidenceImages()) {
                activity.uploadEvidenceImages(object : FinSimpleCallback<String>() {
                    override fun onSuccess(result: String) {
                        super.onSuccess(result)
                        activity.submitWithImages(result)
                    }
                })
            } else {
                activity.submit()
            }
        }

        button.postDelayed({
            button.isClickable = true
        }, delay)
    }
}
