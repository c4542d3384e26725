// Replaces the listener of the same name of the ZlwAudioRecorder library (served by no registry
// here): the raw PCM buffers of a running recording.
package com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener;

public interface RecordDataListener {
    void onData(byte[] data);
}
