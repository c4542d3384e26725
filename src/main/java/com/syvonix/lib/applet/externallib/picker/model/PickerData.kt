/*
 * Empty marker interface for picker data types; it declares no members.
 */
package com.syvonix.lib.applet.externallib.picker.model

interface PickerData
