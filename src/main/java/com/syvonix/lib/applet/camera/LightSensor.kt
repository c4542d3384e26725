/*
 * Takes one ambient light reading. start registers a listener, and the first sensor event reports
 * whether the lux is at or below threshold. The listener then clears the callback and unregisters
 * itself, so another start is needed for the next reading.
 */
package com.syvonix.lib.applet.camera

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import java.lang.ref.WeakReference

internal class LightSensor(context: Context, val threshold: Int) {

    private val sensorManager: SensorManager =
        context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val lightSensor: Sensor? =
        sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT)


    /**
     * Held weakly so the sensor does not keep the caller alive; if the callback has been
     * collected, the reading is dropped.
     */
    private var callbackRef: WeakReference<Callback>? = null

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent?) {
            if (event == null) {
                return
            }
            val values = event.values
            val lux = values[0]
            // With threshold 50, a reading of 50 gives isDarkEnv true and 50.5 gives false.
            callbackRef?.get()?.onLuxChanged(lux <= threshold, lux)
            callbackRef?.clear()
            sensorManager.unregisterListener(this)
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        }

    }

    /**
     * Each call replaces any earlier callback.
     */
    fun start(callback: Callback) {
        callbackRef = WeakReference(callback)
        // sampling period in microseconds
        sensorManager.registerListener(listener, lightSensor, 10000)
    }

    interface Callback {
        fun onLuxChanged(isDarkEnv: Boolean, originLux: Float)

    }

}
