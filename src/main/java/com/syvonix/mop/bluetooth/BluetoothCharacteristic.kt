/*
 * Data class holding a characteristic's UUID plus nullable properties, permission, value and
 * descriptors.
 */
package com.syvonix.mop.bluetooth

data class BluetoothCharacteristic(
    val uuid: String,
    val properties: CharacteristicProperties?,
    val permission: CharacteristicPermission?,
    val value: String?,
    val descriptors: List<CharacteristicDescriptor>?
)
