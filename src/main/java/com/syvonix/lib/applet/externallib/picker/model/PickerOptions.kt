/*
 * Empty marker interface for picker option types; it declares no members.
 */
package com.syvonix.lib.applet.externallib.picker.model

interface PickerOptions
