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

    /** The sensor with that id, or null when none is in range. */
    fun connect(sensorUID: String): Sensor? = inRange[sensorUID]
}
