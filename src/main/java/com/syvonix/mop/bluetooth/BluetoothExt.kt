package com.syvonix.mop.bluetooth

import android.bluetooth.BluetoothGattCharacteristic
import java.util.Locale

/**
 * A UUID in the upper-case form the applet uses; a 16- or 32-bit short UUID ("180D") is expanded
 * on the Bluetooth base UUID so that UUID.fromString can read it.
 */
fun String.uuidToUpperCase(): String {
    val upper = uppercase(Locale.ROOT)
    return when (upper.length) {
        4 -> "0000$upper-0000-1000-8000-00805F9B34FB"
        8 -> "$upper-0000-1000-8000-00805F9B34FB"
        else -> upper
    }
}

private fun BluetoothGattCharacteristic.has(property: Int) = properties and property != 0

val BluetoothGattCharacteristic.isReadable: Boolean
    get() = has(BluetoothGattCharacteristic.PROPERTY_READ)

/** Writable without response. */
val BluetoothGattCharacteristic.canWrite: Boolean
    get() = has(BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)

/** Writable with response (the default write type). */
val BluetoothGattCharacteristic.canWriteDefault: Boolean
    get() = has(BluetoothGattCharacteristic.PROPERTY_WRITE)

/** Writable in either way. */
fun BluetoothGattCharacteristic.checkWriteProperty(): Boolean = canWrite || canWriteDefault

fun BluetoothGattCharacteristic.checkNotifyProperty(): Boolean = has(BluetoothGattCharacteristic.PROPERTY_NOTIFY)

fun BluetoothGattCharacteristic.checkIndicateProperty(): Boolean = has(BluetoothGattCharacteristic.PROPERTY_INDICATE)
