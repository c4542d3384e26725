/*
 * Receives the final template list from the subscribe dialog and submits it, with result and error
 * handlers that share this object's manager, result JSON and callback.
 */
package com.syvonix.lib.applet.api.subscribe

import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletSubscribeDialogCallback
import com.syvonix.lib.applet.rest.model.TemplateInfo

import org.json.JSONObject

class SubscribeDialogHandler internal constructor(
    internal val subscriptionManager: SubscriptionManager,
    internal val resultObject: JSONObject,
    internal val callback: ICallback
) : AppletSubscribeDialogCallback {

    override fun onComplete(finalAuthTemplateList: List<TemplateInfo>) {
        for (template in finalAuthTemplateList) {
            // Pre-fills each template's raw authResult, so entries the server later leaves
            // unmapped still appear in the reported result.
            resultObject.put(template.messageTemplateId, template.authResult)
        }
        subscriptionManager.submitTemplateAuthResults(
            finalAuthTemplateList,
            AuthResultsHandler(this),
            SubscribeErrorHandler(this)
        )
    }
}
