// Replaces the listener of the same name of the ZlwAudioRecorder library (served by no registry
// here): the recorder's state changes and errors, on the main thread.
package com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener;

import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordHelper;

public interface RecordStateListener {
    void onStateChange(RecordHelper.RecordState state);

    void onError(String error);
}
