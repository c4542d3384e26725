/*
 * Abstract base for home views that keeps the activity and a FinAppHomeHelper obtained from it at
 * construction.
 */
package com.syvonix.lib.applet.main.home

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinAppHomeHelper

abstract class BaseHomeView(val activity: FinAppHomeActivity) : HomeView {

    val homeHelper: FinAppHomeHelper = FinAppHomeHelper.get(activity)
}
