/*
 * Holds one image entry of a feedback form (path, id and isImg flag), with equality and hashing
 * over all three fields.
 */
package com.syvonix.lib.applet.modules.feedback

class FeedbackQuestionImg(
    val imgPath: String = "",
    val id: String = "",
    val isImg: Boolean = false
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FeedbackQuestionImg) return false
        if (imgPath != other.imgPath) return false
        if (id != other.id) return false
        if (isImg != other.isImg) return false

        return true
    }

    override fun hashCode(): Int {
        // Mixes the three fields with the multiplier 31, using the same fields as equals so equal
        // objects get equal hashes.
        var result = imgPath.hashCode()
        result = 31 * result + id.hashCode()
        result = 31 * result + (if (isImg) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "FeedbackQuestionImg(imgPath=$imgPath, id=$id, isImg=$isImg)"
    }
}
