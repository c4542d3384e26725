/*
 * Lazily attaches one headless LifecycleFragment per activity under a fixed tag and returns that
 * fragment's registry.
 */
package com.syvonix.lib.applet.lifecycle

import android.support.v4.app.FragmentActivity

private const val LIFECYCLE_FRAGMENT_TAG = "fin.lifecycle_fragment_tag"

val FragmentActivity.lifecycleRegistry: LifecycleRegistry
    get() {
        val fm = this.supportFragmentManager
        var lifecycleFragment = fm.findFragmentByTag(LIFECYCLE_FRAGMENT_TAG) as? LifecycleFragment
        if (lifecycleFragment == null) {
            lifecycleFragment = LifecycleFragment()
            // Committing synchronously makes the fragment findable by tag at once, so a repeated
            // access adds no second one.
            fm.beginTransaction().add(lifecycleFragment, LIFECYCLE_FRAGMENT_TAG).commitNowAllowingStateLoss()
        }
        return lifecycleFragment.lifecycleRegistry
    }
