package com.syvonix.mop.bluetooth

/**
 * A device found by a scan, as the applet receives it in onBluetoothDeviceFound (serialised by
 * Gson under these names).
 */
data class Device(
    val name: String,
    val deviceId: String,
    val RSSI: Int,
    val connectable: Boolean?,
    val advertisData: String,
    val serviceUuids: List<String>,
    val localName: String,
    val serviceData: Map<String, ByteArray>
)
