/*
 * Replaces org.altbeacon.beacon.BeaconManager of the Android Beacon Library
 * (org.altbeacon:android-beacon-library), which this build cannot fetch. Ranging runs a Bluetooth
 * LE scan; after each scan period every range notifier is told the beacons seen in each ranged
 * region (an empty collection when none).
 */
package org.altbeacon.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BeaconManager {
    private static final String TAG = "BeaconManager";
    private static final long SCAN_PERIOD = 1100L;
    private static BeaconManager instance;
    private static boolean debug;

    private final Context context;
    /**
     * The list starts empty, so scans find no beacon until a parser is added. The library's
     * BeaconManager starts with its AltBeacon layout parser already in this list.
     */
    private final List<BeaconParser> beaconParsers = new CopyOnWriteArrayList<>();
    private final List<RangeNotifier> rangeNotifiers = new CopyOnWriteArrayList<>();
    private final List<Region> rangedRegions = new CopyOnWriteArrayList<>();
    private final Map<Beacon, Beacon> seen = new LinkedHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean scanning;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.w(TAG, "scan failed: " + errorCode);
        }
    };

    private final Runnable cycle = new Runnable() {
        @Override
        public void run() {
            List<Beacon> beacons;
            synchronized (seen) {
                beacons = new ArrayList<>(seen.values());
                seen.clear();
            }
            for (Region region : rangedRegions) {
                List<Beacon> inRegion = new ArrayList<>();
                for (Beacon beacon : beacons) {
                    if (region.matchesBeacon(beacon)) {
                        inRegion.add(beacon);
                    }
                }
                for (RangeNotifier notifier : rangeNotifiers) {
                    notifier.didRangeBeaconsInRegion(inRegion, region);
                }
            }
            if (scanning) {
                handler.postDelayed(this, SCAN_PERIOD);
            }
        }
    };

    private BeaconManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        if (instance == null) {
            instance = new BeaconManager(context);
        }
        return instance;
    }

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public List<BeaconParser> getBeaconParsers() {
        return beaconParsers;
    }

    public void addRangeNotifier(RangeNotifier notifier) {
        if (!rangeNotifiers.contains(notifier)) {
            rangeNotifiers.add(notifier);
        }
    }

    public void removeRangeNotifier(RangeNotifier notifier) {
        rangeNotifiers.remove(notifier);
    }

    /** There is no separate scanning service here, so the consumer is connected at once. */
    public void bind(final BeaconConsumer consumer) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                consumer.onBeaconServiceConnect();
            }
        });
    }

    /** Nothing was bound to a service here, so there is nothing to release. */
    public void unbind(BeaconConsumer consumer) {
    }

    public void startRangingBeaconsInRegion(Region region) {
        rangedRegions.remove(region);
        rangedRegions.add(region);
        if (!scanning) {
            BluetoothLeScanner scanner = scanner();
            if (scanner == null) {
                Log.w(TAG, "no Bluetooth LE scanner");
                return;
            }
            scanning = true;
            scanner.startScan(scanCallback);
            handler.postDelayed(cycle, SCAN_PERIOD);
        }
    }

    public void stopRangingBeaconsInRegion(Region region) {
        rangedRegions.remove(region);
        if (rangedRegions.isEmpty() && scanning) {
            scanning = false;
            handler.removeCallbacks(cycle);
            BluetoothLeScanner scanner = scanner();
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
        }
    }

    private BluetoothLeScanner scanner() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter == null ? null : adapter.getBluetoothLeScanner();
    }

    private void onResult(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        if (record == null) {
            return;
        }
        // Only manufacturer-specific data is offered to the parsers here. The library's parsers
        // also read service-data advertisements, as Eddystone layouts do, and this stub never sees
        // those.
        SparseArray<byte[]> manufacturerData = record.getManufacturerSpecificData();
        for (int i = 0; i < manufacturerData.size(); i++) {
            int companyId = manufacturerData.keyAt(i);
            byte[] value = manufacturerData.valueAt(i);
            byte[] data = new byte[value.length + 2];
            data[0] = (byte) (companyId & 0xff);
            data[1] = (byte) ((companyId >> 8) & 0xff);
            System.arraycopy(value, 0, data, 2, value.length);
            for (BeaconParser parser : beaconParsers) {
                Beacon beacon = parser.fromManufacturerData(data, result.getRssi(), result.getDevice().getAddress());
                if (beacon != null) {
                    if (debug) {
                        Log.d(TAG, "found " + beacon);
                    }
                    synchronized (seen) {
                        seen.put(beacon, beacon);
                    }
                    break;
                }
            }
        }
    }
}
