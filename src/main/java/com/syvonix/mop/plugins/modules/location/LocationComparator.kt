package com.syvonix.mop.plugins.modules.location

import android.location.Location

/**
 * @description Android 定位结果优劣选择逻辑
 */
object LocationComparator {

    /**
     * Determines whether one Location reading is better than the current Location fix
     *
     * @param location            The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want to compare the new one
     */
    @JvmStatic
    fun isBetterLocation(location: Location, currentBestLocation: Location?): Boolean {
        // Fixes more than two minutes apart are decided by time alone; closer ones by accuracy and
        // provider.
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true
        }

        // Check whether the new location fix is newer or older
        val timeDelta = location.time - currentBestLocation.time
        // 120000 ms is two minutes; e.g. a delta of 130000 ms accepts the new fix whatever its
        // accuracy.
        val isSignificantlyNewer = timeDelta > 120000
        val isSignificantlyOlder = timeDelta < -120000
        val isNewer = timeDelta > 0

        // If it's been more than two minutes since the current location, use the new location
        if (isSignificantlyNewer) {
            return true
            // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return false
        }

        // Check whether the new location fix is more or less accurate
        val accuracyDelta = (location.accuracy - currentBestLocation.accuracy).toInt()
        val isLessAccurate = accuracyDelta > 0
        val isMoreAccurate = accuracyDelta < 0
        val isSignificantlyLessAccurate = accuracyDelta > 200

        // Check if the old and new location are from the same provider
        val isFromSameProvider = areProvidersEqual(location.provider,
                currentBestLocation.provider)

        // Determine location quality using a combination of timeliness and accuracy
        return when {
            // Strictly more accurate wins even when it is slightly older.
            isMoreAccurate -> true
            isNewer && !isLessAccurate -> true
            // A newer fix up to 200 m less accurate is accepted only from the same provider; e.g.
            // +150 m from GPS after GPS.
            isNewer && !isSignificantlyLessAccurate && isFromSameProvider -> true
            else -> false
        }
    }

    /** Checks whether two providers are the same  */
    private fun areProvidersEqual(provider1: String?, provider2: String?) =
            if (provider1 == null) {
                // Two null providers count as equal.
                provider2 == null
            } else
                provider1 == provider2
}
