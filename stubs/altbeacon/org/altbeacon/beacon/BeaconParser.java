/*
 * Replaces org.altbeacon.beacon.BeaconParser of the Android Beacon Library
 * (org.altbeacon:android-beacon-library), which this build cannot fetch. Reads a layout such as
 * "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25" (offsets into the manufacturer-specific
 * advertisement data, the two company-id bytes first) and finds beacons of that layout.
 */
package org.altbeacon.beacon;

import java.util.ArrayList;
import java.util.List;

public class BeaconParser {
    private int matchStart = -1;
    private int matchEnd = -1;
    private byte[] matchValue;
    private final List<int[]> identifierRanges = new ArrayList<>();
    private int powerOffset = -1;

    public BeaconParser setBeaconLayout(String layout) {
        identifierRanges.clear();
        for (String term : layout.split(",")) {
            String[] kv = term.trim().split(":", 2);
            String[] range = kv[1].split("=", 2)[0].split("-");
            int start = Integer.parseInt(range[0]);
            int end = Integer.parseInt(range[1]);
            switch (kv[0]) {
                case "m":
                    matchStart = start;
                    matchEnd = end;
                    String hex = kv[1].split("=", 2)[1];
                    matchValue = new byte[hex.length() / 2];
                    for (int i = 0; i < matchValue.length; i++) {
                        matchValue[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
                    }
                    break;
                case "i":
                    identifierRanges.add(new int[]{start, end});
                    break;
                case "p":
                    powerOffset = start;
                    break;
                default:
                    break;
            }
        }
        return this;
    }

    /**
     * The beacon in one manufacturer-specific advertisement (company id bytes, little-endian, then
     * the data), or null when it does not match this layout.
     */
    public Beacon fromManufacturerData(byte[] data, int rssi, String address) {
        if (matchValue == null || data.length <= matchEnd) {
            return null;
        }
        for (int i = 0; i < matchValue.length; i++) {
            if (data[matchStart + i] != matchValue[i]) {
                return null;
            }
        }
        List<Identifier> identifiers = new ArrayList<>();
        for (int[] range : identifierRanges) {
            if (data.length <= range[1]) {
                return null;
            }
            identifiers.add(Identifier.fromBytes(data, range[0], range[1] + 1, false));
        }
        int txPower = powerOffset >= 0 && powerOffset < data.length ? data[powerOffset] : 0;
        return new Beacon(identifiers, rssi, txPower, address);
    }
}
