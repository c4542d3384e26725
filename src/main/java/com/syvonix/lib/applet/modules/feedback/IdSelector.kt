/*
 * Function object that maps a FeedbackQuestionImg to its id string.
 */
package com.syvonix.lib.applet.modules.feedback

internal object IdSelector : (FeedbackQuestionImg) -> String {
    override fun invoke(img: FeedbackQuestionImg): String {
        return img.id
    }
}
