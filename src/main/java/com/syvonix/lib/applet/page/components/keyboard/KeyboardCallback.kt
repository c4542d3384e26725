/*
 * Declares an empty interface with no members to implement.
 */
package com.syvonix.lib.applet.page.components.keyboard

interface KeyboardCallback
