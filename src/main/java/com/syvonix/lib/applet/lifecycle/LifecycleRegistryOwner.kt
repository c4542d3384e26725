package com.syvonix.lib.applet.lifecycle

/**
 * 持有 LifecycleRegistry 的对象
 */
interface LifecycleRegistryOwner {
    /**
     * Exposes the registry that observers attach to.
     */
    val lifecycleRegistry: LifecycleRegistry
}
