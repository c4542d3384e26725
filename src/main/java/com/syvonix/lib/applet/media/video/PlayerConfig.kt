package com.syvonix.lib.applet.media.video

import android.os.Parcel
import android.os.Parcelable

/** What the player service needs from the applet process to set a player up. */
class PlayerConfig(val imgLoadPath: String) : Parcelable {

    constructor(parcel: Parcel) : this(parcel.readString().orEmpty())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(imgLoadPath)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<PlayerConfig> {
        override fun createFromParcel(parcel: Parcel): PlayerConfig = PlayerConfig(parcel)
        override fun newArray(size: Int): Array<PlayerConfig?> = arrayOfNulls(size)
    }
}
