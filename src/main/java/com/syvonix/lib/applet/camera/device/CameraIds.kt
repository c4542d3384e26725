/*
 * Describes camera identifiers over a generic ID type: an implementer reports one front id, one
 * back id and its current id, and CameraIdUtils builds its membership checks from just those
 * methods. AvailableCameraIds is a value holder whose equality and hash use both fields, so two
 * scans that find the same ids compare equal.
 */
package com.syvonix.lib.applet.camera.device

interface CameraIds<ID> {

    fun getAvailableIds(): AvailableCameraIds<ID>

    fun getCurrentId(): ID

    fun hasCameraId(id: ID): Boolean

    class AvailableCameraIds<ID>(val facingFront: ID, val facingBack: ID) {
        fun front(): ID = facingFront

        fun back(): ID = facingBack

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is AvailableCameraIds<*>) return false

            if (facingFront != other.facingFront) return false
            if (facingBack != other.facingBack) return false

            return true
        }

        override fun hashCode(): Int {
            // Null-safe because ID may be a nullable type.
            var result = facingFront?.hashCode() ?: 0
            result = 31 * result + (facingBack?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
             return "AvailableCameraIds(facingFront=$facingFront, facingBack=$facingBack)"
        }
    }

    companion object

    object CameraIdUtils {
        fun <ID> hasCurrentCamera(cameraIds: CameraIds<ID>): Boolean {
            // True only when the current id equals the front or back id.
            val currentId = cameraIds.getCurrentId()
            return cameraIds.hasCameraId(currentId)
        }

        fun <ID> containsId(cameraIds: CameraIds<ID>, id: ID): Boolean {
            val availableCameraIds = cameraIds.getAvailableIds()
            // Only the two facing ids are compared, so any third camera id is never reported as
            // present.
            return availableCameraIds.facingFront == id || availableCameraIds.facingBack == id
        }
    }
}
