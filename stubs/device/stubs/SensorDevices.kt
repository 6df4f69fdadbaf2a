// Stand-in for the glucose sensors (Bluetooth LE devices), which can't be had here: the sensors in
// range of the phone. A sensor is put in range with its own serial number, activation time and wear
// duration; ServiceAdaptor connects to it by its id and it answers with those. A virtual sensor
// (device type 4) is made when it is activated.
package stubs

import java.util.Date
import java.util.concurrent.ConcurrentHashMap

object SensorDevices {

    class Sensor(val serialNumber: String, val activationTime: Date, val wearDuration: Int)

    private val inRange = ConcurrentHashMap<String, Sensor>()

    fun putInRange(sensorUID: String, sensor: Sensor) {
        inRange[sensorUID] = sensor
    }

    fun remove(sensorUID: String) {
        inRange.remove(sensorUID)
    }

    /** Activates a virtual sensor (device type 4): it starts now and lasts 14 days, over time acceleration. */
    fun activate(sensorUID: String, timeAcceleration: Double): Sensor? {
        if (timeAcceleration <= 0) return null
        return Sensor("V" + sensorUID.take(9).uppercase(), Date(), (14 * 24 * 60 / timeAcceleration).toInt())
            .also { inRange[sensorUID] = it }
    }

    /** The sensor with that id, or null when none is in range. */
    fun connect(sensorUID: String): Sensor? = inRange[sensorUID]
}
