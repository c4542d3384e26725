package com.syvonix.lib.applet.canvas.canvas3.binding.annotation

/**
 * Marks a field that is put into the V8 object of its owner; with binding, a V8Bindable value is
 * put as its own binding.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class BindField(val binding: Boolean)
