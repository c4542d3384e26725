/*
 * Replaces org.altbeacon.beacon.Beacon of the Android Beacon Library
 * (org.altbeacon:android-beacon-library), which this build cannot fetch: one beacon seen by a
 * scan, with its identifiers, signal strength and estimated distance in metres.
 */
package org.altbeacon.beacon;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Beacon implements Parcelable {
    private final List<Identifier> identifiers;
    private final int rssi;
    private final int txPower;
    private final String bluetoothAddress;

    Beacon(List<Identifier> identifiers, int rssi, int txPower, String bluetoothAddress) {
        this.identifiers = new ArrayList<>(identifiers);
        this.rssi = rssi;
        this.txPower = txPower;
        this.bluetoothAddress = bluetoothAddress;
    }

    public List<Identifier> getIdentifiers() {
        return Collections.unmodifiableList(identifiers);
    }

    public Identifier getIdentifier(int i) {
        return identifiers.get(i);
    }

    public Identifier getId1() {
        return identifiers.get(0);
    }

    public Identifier getId2() {
        return identifiers.get(1);
    }

    public Identifier getId3() {
        return identifiers.get(2);
    }

    public int getRssi() {
        return rssi;
    }

    public int getTxPower() {
        return txPower;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    /** The distance estimated from the signal strength against the calibrated power at 1 m. */
    public double getDistance() {
        // Unlike the library, which hands this to a configurable distance calculator and prefers a
        // running average of RSSI when one exists, this stub always uses the last RSSI with one
        // fixed curve.
        if (rssi == 0 || txPower == 0) {
            return -1.0;
        }
        double ratio = rssi * 1.0 / txPower;
        if (ratio < 1.0) {
            return Math.pow(ratio, 10);
        }
        return 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Beacon && ((Beacon) o).identifiers.equals(identifiers);
    }

    @Override
    public int hashCode() {
        return identifiers.hashCode();
    }

    @Override
    public String toString() {
        return "Beacon " + identifiers + " rssi: " + rssi;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(identifiers.size());
        for (Identifier identifier : identifiers) {
            out.writeByteArray(identifier.toByteArray());
        }
        out.writeInt(rssi);
        out.writeInt(txPower);
        out.writeString(bluetoothAddress);
    }

    public static final Creator<Beacon> CREATOR = new Creator<Beacon>() {
        @Override
        public Beacon createFromParcel(Parcel in) {
            int size = in.readInt();
            List<Identifier> list = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                byte[] bytes = in.createByteArray();
                list.add(Identifier.fromBytes(bytes, 0, bytes.length, false));
            }
            return new Beacon(list, in.readInt(), in.readInt(), in.readString());
        }

        @Override
        public Beacon[] newArray(int size) {
            return new Beacon[size];
        }
    };
}
