/*
 * Wraps a component's view and run id. It finds the ComponentHost through the hostContainer view
 * inside that view, then forwards activity results to it or tears the component down.
 */
package com.syvonix.lib.applet.sdk.component

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.host.ComponentHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.isFinishingOrDestroyed

class ComponentHolder(private val view: View,
                      val appRunId: String?) {

    fun getView(): View {
        return view
    }


    private fun findHost(): ComponentHost? {
        return view.findViewById<Host.HostContainer>(R.id.hostContainer)
                ?.host as? ComponentHost
    }

    fun destroy() {
        findHost()?.apply {
            // The != false check also returns when the activity is null. For a finishing,
            // destroyed or missing activity, the host is left untouched and, because return exits
            // destroy, the view stays in its parent.
            if (this.activity?.isFinishingOrDestroyed() != false) {
                return
            }

            hideAppService()
            detachHost()
        }
        (view.parent as? ViewGroup)?.removeView(view)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        findHost()?.onActivityResult(requestCode, resultCode, data)
    }
}
