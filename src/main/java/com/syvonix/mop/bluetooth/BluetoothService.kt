/*
 * Plain data records for a peripheral service description: a service with its characteristics,
 * plus property, permission and descriptor records, none of which has behaviour of its own.
 */
package com.syvonix.mop.bluetooth

/** A peripheral service as the applet describes it to addBLEPeripheralService (read by Gson). */
data class BluetoothService(
    val uuid: String,
    val characteristics: List<BluetoothCharacteristic>
)

/**
 * Every flag is nullable, so null marks a flag the description left out, as distinct from false.
 */
data class CharacteristicProperties(
    val write: Boolean?,
    val writeNoResponse: Boolean?,
    val read: Boolean?,
    val notify: Boolean?,
    val indicate: Boolean?
)

data class CharacteristicPermission(
    val readable: Boolean?,
    val writeable: Boolean?,
    val readEncryptionRequired: Boolean?,
    val writeEncryptionRequired: Boolean?
)

data class CharacteristicDescriptor(
    val uuid: String,
    val permission: DescriptorPermission?,
    val value: String?
)

data class DescriptorPermission(
    val read: Boolean?,
    val write: Boolean?
)
