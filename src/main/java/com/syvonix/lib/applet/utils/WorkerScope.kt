package com.syvonix.lib.applet.utils

/**
 * The receiver of a block run by [runAsync]: its presence marks code that runs on a worker
 * thread, away from the main thread.
 */
class WorkerScope internal constructor()
