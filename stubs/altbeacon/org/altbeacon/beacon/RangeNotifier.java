/*
 * Replaces org.altbeacon.beacon.RangeNotifier of the Android Beacon Library
 * (org.altbeacon:android-beacon-library), which this build cannot fetch.
 */
package org.altbeacon.beacon;

import java.util.Collection;

public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}
