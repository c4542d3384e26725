/*
 * Supplies a RecordDataListener that ignores all incoming audio buffers.
 */
package com.syvonix.mop.plugins.apis.media

import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordDataListener

internal object NoOpRecordDataCallback : RecordDataListener {

    override fun onData(data: ByteArray) {}

}
