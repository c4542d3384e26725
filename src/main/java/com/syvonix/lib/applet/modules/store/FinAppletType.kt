/*
 * Defines the applet build kinds, each tied to the string code used for it in data, and turns such
 * a code back into its constant.
 */
package com.syvonix.lib.applet.modules.store

import kotlin.jvm.JvmStatic

/**
 * FinAppletType: Specific type of FinApplet
 *
 */
enum class FinAppletType private constructor(val value: String) {
    /**
     * 体验版
     */
    TRIAL("trial"),
    /**
     * 临时
     */
    TEMPORARY("temporary"),
    /**
     * 远程调试
     */
    REMOTE_DEBUG("remoteDebug"),
    /**
     *审核版
     */
    REVIEW("review"),
    /**
     * 正式版
     */
    RELEASE("release"),
    /**
     * 开发版
     */
    DEVELOPMENT("development");

    companion object {

        /**
         * 根据 value 解析类型
         */
        @JvmStatic
        fun parse(value: String): FinAppletType {
            // Matching is exact and case-sensitive, so "Release" or an empty string reaches the
            // else branch and throws IllegalArgumentException instead of returning null.
            return when (value) {
                TRIAL.value -> TRIAL
                TEMPORARY.value -> TEMPORARY
                REMOTE_DEBUG.value -> REMOTE_DEBUG
                REVIEW.value -> REVIEW
                RELEASE.value -> RELEASE
                DEVELOPMENT.value -> DEVELOPMENT
                else -> throw IllegalArgumentException("No enum constant ${FinAppletType::class.java}(value = $value)")
            }
        }
    }
}
