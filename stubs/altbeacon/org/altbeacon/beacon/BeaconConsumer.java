/*
 * Replaces org.altbeacon.beacon.BeaconConsumer of the Android Beacon Library
 * (org.altbeacon:android-beacon-library), which this build cannot fetch.
 */
package org.altbeacon.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public interface BeaconConsumer {
    void onBeaconServiceConnect();

    Context getApplicationContext();

    void unbindService(ServiceConnection connection);

    boolean bindService(Intent intent, ServiceConnection connection, int mode);
}
