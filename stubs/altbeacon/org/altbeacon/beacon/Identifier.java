/*
 * Replaces org.altbeacon.beacon.Identifier of the Android Beacon Library
 * (org.altbeacon:android-beacon-library), which this build cannot fetch: a beacon identifier held
 * as its bytes (big-endian).
 */
package org.altbeacon.beacon;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

/**
 * This stub has no Identifier.parse or fromInt, which the library offers for building identifiers
 * from text or numbers. Only fromUuid and fromBytes create identifiers here, and this class does
 * not implement Comparable as the library's does.
 */
public class Identifier {
    private final byte[] value;

    private Identifier(byte[] value) {
        this.value = value;
    }

    public static Identifier fromUuid(UUID uuid) {
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.putLong(uuid.getMostSignificantBits());
        buffer.putLong(uuid.getLeastSignificantBits());
        return new Identifier(buffer.array());
    }

    public static Identifier fromBytes(byte[] bytes, int start, int end, boolean littleEndian) {
        byte[] copy = Arrays.copyOfRange(bytes, start, end);
        if (littleEndian) {
            for (int i = 0; i < copy.length / 2; i++) {
                byte b = copy[i];
                copy[i] = copy[copy.length - 1 - i];
                copy[copy.length - 1 - i] = b;
            }
        }
        return new Identifier(copy);
    }

    public byte[] toByteArray() {
        return value.clone();
    }

    /** The value of an identifier of at most two bytes, as an unsigned number. */
    public int toInt() {
        if (value.length > 2) {
            throw new UnsupportedOperationException("Only supported for Identifiers with max byte length of 2");
        }
        int result = 0;
        for (byte b : value) {
            result = (result << 8) | (b & 0xff);
        }
        return result;
    }

    public UUID toUuid() {
        if (value.length != 16) {
            throw new UnsupportedOperationException("Only Identifiers backed by a byte array with length of exactly 16 can be UUIDs.");
        }
        ByteBuffer buffer = ByteBuffer.wrap(value);
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    @Override
    public String toString() {
        if (value.length == 2) {
            return Integer.toString(toInt());
        }
        if (value.length == 16) {
            return toUuid().toString();
        }
        StringBuilder sb = new StringBuilder("0x");
        for (byte b : value) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier && Arrays.equals(value, ((Identifier) o).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }
}
