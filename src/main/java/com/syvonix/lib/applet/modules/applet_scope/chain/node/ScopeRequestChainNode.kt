/*
 * Turns a scope request into a chain of authorization dialogs, one per requested scope, shown one
 * after another. All dialogs share one iterator. Each dialog's callback ANDs its answer into
 * param.allow and then shows the next dialog. When enablePreRequest is on, the scope manager is
 * asked for each scope before its dialog opens, and a refusal ends the chain at once with allow =
 * false. After the last dialog, callbackOrNext gets the combined result.
 */
package com.syvonix.lib.applet.modules.applet_scope.chain.node

import com.syvonix.lib.applet.modules.applet_scope.AppletScopeDialogHelper
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainParam
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainResult

class ScopeRequestChainNode : AbsScopeChainNode() {

    companion object {
        private const val TAG = "ScopeRequestChainNode"
    }

    /**
     * 是否在弹出授权弹窗前先预请求授权
     */
    var enablePreRequest: Boolean = true

    /**
     * 设置授权弹窗回调，依次弹出下一个授权弹窗
     */
    private fun setScopeDialogCallback(
        param: ScopeRequestChainParam,
        dialogHelper: AppletScopeDialogHelper,
        iterator: Iterator<AppletScopeDialogHelper>
    ) {
        dialogHelper.setRequestCallback(object : AppletScopeRequestCallback {
            override fun allow(allow: Boolean) {
                // One denial makes the combined result false for good, so allow, deny, allow gives
                // false.
                param.allow = param.allow && allow
                if (iterator.hasNext()) {
                    val next = iterator.next()
                    // With pre-request off, every later dialog opens with no check.
                    if (!enablePreRequest) {
                        next.show()
                        return
                    }
                    param.scopeManager.preRequestAuth(arrayOf(next.getScopeString())) { granted ->
                        run {
                            if (granted) {
                                next.show()
                            } else {
                                // A refused pre-request skips all remaining dialogs and reports
                                // the whole chain as denied.
                                ScopeRequestChainResult().run {
                                    this.allow = false
                                    callbackOrNext(param, this)
                                }
                            }
                        }
                    }
                } else {
                    // Reached only after the last dialog answers, so the result carries every
                    // dialog's answer.
                    ScopeRequestChainResult().run {
                        this.allow = param.allow
                        callbackOrNext(param, this)
                    }
                }
            }
        })
    }

    override fun process(param: ScopeRequestChainParam) {
        val dialogList = arrayListOf<AppletScopeDialogHelper>()
        dialogList.addAll(param.scopeRequest.requestScopeList.map {
            AppletScopeDialogHelper(
                param.activity,
                param.finAppInfo,
                param.finAppConfig,
                param.scopeManager,
                it
            )
        })
        val iterator = dialogList.iterator()
        dialogList.forEach { setScopeDialogCallback(param, it, iterator) }
        // requestScopeList must not be empty, because next() on an empty iterator throws
        // NoSuchElementException.
        val dialogHelper = iterator.next()
        if (!enablePreRequest) {
            dialogHelper.show()
            return
        }
        param.scopeManager.preRequestAuth(arrayOf(dialogHelper.getScopeString())) { granted ->
            run {
                if (granted) {
                    dialogHelper.show()
                } else {
                    ScopeRequestChainResult().run {
                        this.allow = false
                        callbackOrNext(param, this)
                    }
                }
            }
        }
    }

}
