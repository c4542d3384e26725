/*
 * A Gson exclusion strategy that keeps every class but drops any field named appJson, packages or
 * info, at any nesting level.
 */
package com.syvonix.lib.applet.api.userprofile

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes

internal class ProfileFieldExclusion: ExclusionStrategy {
    override fun shouldSkipClass(clazz: Class<*>): Boolean {
        return false
    }

    override fun shouldSkipField(f: FieldAttributes): Boolean {
        return f.name == "appJson" || f.name == "packages" || f.name == "info"
    }
}
