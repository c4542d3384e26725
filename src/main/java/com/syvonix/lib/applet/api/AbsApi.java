package com.syvonix.lib.applet.api;

import com.syvonix.lib.applet.interfaces.IApi;

/**
 * Base of the APIs that need no Context of their own: subclasses give {@link #apis()} and
 * {@link #invoke}, and override the lifecycle methods they need.
 */
public abstract class AbsApi implements IApi {
}
