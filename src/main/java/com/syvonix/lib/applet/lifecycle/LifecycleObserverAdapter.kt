package com.syvonix.lib.applet.lifecycle

/**
 * [LifecycleObserver] 的空实现，供匿名对象只覆写需要的回调
 */
open class LifecycleObserverAdapter : LifecycleObserver
