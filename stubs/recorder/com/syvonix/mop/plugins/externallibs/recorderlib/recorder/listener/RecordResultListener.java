// Replaces the listener of the same name of the ZlwAudioRecorder library (served by no registry
// here): the finished file and its recorded length in milliseconds, on the main thread.
package com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener;

import java.io.File;

public interface RecordResultListener {
    void onResult(File file, long duration);
}
