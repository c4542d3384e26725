package com.syvonix.lib.applet.modules.permission

import android.annotation.TargetApi
import android.app.Activity
import android.app.Fragment
import android.os.Build

/**
 * A headless fragment that asks the system for permissions on behalf of any Activity, hands the
 * results to its callback and removes itself.
 */
@Suppress("DEPRECATION")
@TargetApi(Build.VERSION_CODES.M)
internal class PermissionFragment : Fragment() {

    private var permissions: Array<String> = emptyArray()

    private var onResult: ((IntArray) -> Unit)? = null

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated after a configuration change without a callback: nothing is waiting for it.
        if (onResult == null) {
            fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
            return
        }
        requestPermissions(permissions, REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode != REQUEST_CODE) {
            return
        }
        fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        onResult?.invoke(grantResults)
        onResult = null
    }

    companion object {
        private const val REQUEST_CODE = 0x5E1

        fun request(activity: Activity, permissions: Array<String>, onResult: (IntArray) -> Unit) {
            val fragment = PermissionFragment()
            fragment.permissions = permissions
            fragment.onResult = onResult
            activity.fragmentManager.beginTransaction()
                .add(fragment, "fin.permission_fragment_" + System.identityHashCode(fragment))
                .commitAllowingStateLoss()
        }
    }
}
