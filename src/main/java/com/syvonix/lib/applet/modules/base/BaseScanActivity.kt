package com.syvonix.lib.applet.modules.base

/**
 * Base of the SDK's secondary screens (scanner, feedback, notices).
 */
open class BaseScanActivity : BaseActivity()
