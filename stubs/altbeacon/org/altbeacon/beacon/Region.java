/*
 * Replaces org.altbeacon.beacon.Region of the Android Beacon Library
 * (org.altbeacon:android-beacon-library), which this build cannot fetch. A beacon is in the region
 * when each identifier given (by position: id1, id2, id3...) equals the beacon's.
 */
package org.altbeacon.beacon;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Region implements Parcelable {
    private final String uniqueId;
    private final List<Identifier> identifiers;

    public Region(String uniqueId, List<Identifier> identifiers) {
        // A null unique id is accepted here and can throw later from hashCode or equals. The
        // library's Region rejects it in the constructor with a NullPointerException.
        this.uniqueId = uniqueId;
        this.identifiers = new ArrayList<>(identifiers);
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public List<Identifier> getIdentifiers() {
        return Collections.unmodifiableList(identifiers);
    }

    public boolean matchesBeacon(Beacon beacon) {
        for (int i = 0; i < identifiers.size(); i++) {
            Identifier expected = identifiers.get(i);
            if (expected == null) {
                continue;
            }
            Identifier actual = i < beacon.getIdentifiers().size() ? beacon.getIdentifiers().get(i) : null;
            if (!expected.equals(actual)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Region && ((Region) o).uniqueId.equals(uniqueId);
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }

    @Override
    public String toString() {
        return "id: " + uniqueId + " " + identifiers;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uniqueId);
        out.writeInt(identifiers.size());
        for (Identifier identifier : identifiers) {
            out.writeByteArray(identifier == null ? null : identifier.toByteArray());
        }
    }

    public static final Creator<Region> CREATOR = new Creator<Region>() {
        @Override
        public Region createFromParcel(Parcel in) {
            String id = in.readString();
            int size = in.readInt();
            List<Identifier> list = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                byte[] bytes = in.createByteArray();
                list.add(bytes == null ? null : Identifier.fromBytes(bytes, 0, bytes.length, false));
            }
            return new Region(id, list);
        }

        @Override
        public Region[] newArray(int size) {
            return new Region[size];
        }
    };
}
