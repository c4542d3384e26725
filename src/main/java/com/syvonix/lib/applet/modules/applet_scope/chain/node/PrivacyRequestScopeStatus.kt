/*
 * Pairs scope names requested once with those always re-requested.
 */
package com.syvonix.lib.applet.modules.applet_scope.chain.node

data class PrivacyRequestScopeStatus(
    val requestOnceScopeNames: List<String>,
    val alwaysRequestScopeNames: List<String>
)
