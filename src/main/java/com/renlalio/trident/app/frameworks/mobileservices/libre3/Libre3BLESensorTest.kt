/*
 * Builds and logs synthetic realtime glucose readings for a Libre 3 sensor. addBLEReadings acts
 * only when the incoming reading's life count equals highValue. It then appends one
 * MSLibre3RealtimeReadingEvent per step to the caller's list, taking life count and value from a
 * fixed 29-entry table and copying the other fields from the reading. Afterwards it logs the table
 * and the whole list through the private print helpers, which write each event type out field by
 * field.
 */
package com.renlalio.trident.app.frameworks.mobileservices.libre3

import com.renlalio.trident.app.frameworks.core.HexDump
import com.renlalio.trident.app.frameworks.mobileservices.MSLog
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3ConnectedEvent
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3Event
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3RealtimeReadingEvent
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3SecuredConnectedEvent

import j0.d_2

import java.time.Instant
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

class Libre3BLESensorTest {
    /**
     * i is the 1-based position in the list, supplied by printRssiCompletionEventList.
     */
    private fun printMSLibre3ConnectedEvent(i: Int, item: MSLibre3ConnectedEvent) {
        MSLog.g("Libre3BLESensorTest", "printMSLibre3ConnectedEvent rssiCompletionEventList[" +
                "$i] is MSLibre3ConnectedEvent" +
                "\ntime: ${item.time}" +
                "\nserialNumber: ${item.serialNumber}" +
                "\ndeviceAddress: ${item.deviceAddress}" +
                "\nrssi: ${item.rssi}")
    }

    /**
     * Logs every field of a realtime reading, with rawData rendered as a hex string through
     * HexDump.
     */
    private fun printMSLibre3RealtimeReadingEvent(i: Int, item: MSLibre3RealtimeReadingEvent) {
        MSLog.g("Libre3BLESensorTest", "printMSLibre3RealtimeReadingEvent rssiCompletionEventList[" +
                "$i] is MSLibre3RealtimeReadingEvent" +
                "\nserialNumber: ${item.serialNumber}" +
                "\nlifeCount: ${item.lifeCount}" +
                "\nlocalTime: ${item.localTime}" +
                "\ntrend: ${item.trend}" +
                "\nvalueMgDl: ${item.valueMgDl}" +
                "\nrateOfChange: ${item.rateOfChange}" +
                "\ndqFlag: ${item.dqFlag}" +
                "\nfastData: ${HexDump.getHexString(item.rawData)}" +
                "\nactionable: ${item.actionable}" +
                "\nsensorCondition: ${item.sensorCondition}" +
                "\nglycemicAlarm: ${item.glycemicAlarm}" +
                "\nhistoricLifeCount: ${item.historicLifeCount}" +
                "\nresultRange: ${item.resultRange}" +
                "\ntemperatureRange: ${item.temperatureRange}" +
                "\nhistoricDQFlag: ${item.historicDQFlag}" +
                "\nhistoricValueMgDl: ${item.historicValueMgDl}" +
                "\nuncappedValueMgDl: ${item.uncappedValueMgDl}" +
                "\nuncappedHistoricValueMgDl: ${item.uncappedHistoricValueMgDl}" +
                "\nbackFillInProgress: ${item.backFillInProgress}" +
                "\nprojectedGlucose: ${item.projectedGlucose}" +
                "\ntemperature: ${item.temperature}" +
                "\nuserResultRange: ${item.userResultRange}" +
                "\nskipped: ${item.skipped}")
    }

    private fun printMSLibre3SecuredConnectedEvent(i: Int, item: MSLibre3SecuredConnectedEvent) {
        MSLog.g("Libre3BLESensorTest", "printMSLibre3SecuredConnectedEvent rssiCompletionEventList[" +
                "$i] is MSLibre3SecuredConnectedEvent" +
                "\ntime: ${item.time}" +
                "\nserialNumber: ${item.serialNumber}" +
                "\ndeviceAddress: ${item.deviceAddress}" +
                "\nrssi: ${item.rssi}")
    }

    /**
     * Logs one line per entry in the form "(114, 114) to Pair(114, 114), // (114, 114)", because
     * Pair's toString prints "(first, second)".
     */
    private fun printMap(map: Map<Int, Pair<Int, Int>>) {
        val sb = StringBuilder()
        sb.append("printMap size ${map.size}\n")
        // Keys are looked up as 1..size, so keys must run without gaps from 1; a missing key
        // prints null, and any key above size is skipped.
        for (i in 1..map.size) {
            sb.append("${map[i].toString()} to " +
                        "Pair(${map[i]?.first}, " +
                        "${map[i]?.second}), " +
                        "// ${map[i]}\n")
        }
        MSLog.g("Libre3BLESensorTest", sb.toString())
    }

    private fun printRssiCompletionEventList(
        map: Map<Int, Pair<Int, Int>>,
        rssiCompletionEventList: List<MSLibre3Event>
    ) {
        MSLog.g("Libre3BLESensorTest", "printRssiCompletionEventList " +
                "size ${rssiCompletionEventList.size}")
        // The counter is incremented before printing, so the first event is reported as index 1.
        var i = 0
        rssiCompletionEventList.forEach {
            // The first matching type wins, and any other event type is logged as an error rather
            // than thrown.
            i++
            when(it) {
                is MSLibre3SecuredConnectedEvent -> { printMSLibre3SecuredConnectedEvent(i, it) }
                is MSLibre3ConnectedEvent -> { printMSLibre3ConnectedEvent(i, it) }
                is MSLibre3RealtimeReadingEvent -> { printMSLibre3RealtimeReadingEvent(i, it) }
                else -> { MSLog.g("Libre3BLESensorTest", "printRssiCompletionEventList " +
                        "rssiCompletionEventList[$i] ERROR list item $i does not match any " +
                        "type") }
            }
        }
    }

    /**
     * Appends to rssiCompletionEventList in place, so existing entries are kept and new readings
     * follow them. userResultRange is passed on through its b() value.
     */
    fun addBLEReadings(
        rssiCompletionEventList: MutableList<MSLibre3Event>,
        reading: libre3DPCRLInterface.ABT_GlucoseData,
        serialNumber: String,
        userResultRange: d_2,
        isWaitingForPatchStatus: AtomicBoolean,
        backFillInProgress: Boolean,
        lowValue: Int,
        highValue: Int
    ) {
        MSLog.g("Libre3BLESensorTest", "addBLEReadings")
        MSLog.g("Libre3BLESensorTest", "addBLEReadings " +
                "lowValue $lowValue " +
                "highValue $highValue " +
                "reading lc ${reading.lifeCount}")
        // Keys 1..29 each hold the same number as life count and value, covering 86..114 exactly
        // once but out of order (114..111, 90..86, 110..106, 95..91, 105..96), so the readings are
        // not added in chronological order.
        val map = mapOf(
            1 to Pair(114, 114),
            2 to Pair(113, 113),
            3 to Pair(112, 112),
            4 to Pair(111, 111),
            5 to Pair(90, 90),
            6 to Pair(89, 89),
            7 to Pair(88, 88),
            8 to Pair(87, 87),
            9 to Pair(86, 86),
            10 to Pair(110, 110),
            11 to Pair(109, 109),
            12 to Pair(108, 108),
            13 to Pair(107, 107),
            14 to Pair(106, 106),
            15 to Pair(95, 95),
            16 to Pair(94, 94),
            17 to Pair(93, 93),
            18 to Pair(92, 92),
            19 to Pair(91, 91),
            20 to Pair(105, 105),
            21 to Pair(104, 104),
            22 to Pair(103, 103),
            23 to Pair(102, 102),
            24 to Pair(101, 101),
            25 to Pair(100, 100),
            26 to Pair(99, 99),
            27 to Pair(98, 98),
            28 to Pair(97, 97),
            29 to Pair(96, 96)
        )
        // Any other life count adds nothing. If highValue is not above lowValue, the range below
        // is empty and only the two logs are written.
        if (reading.lifeCount == highValue) {
            // Used whenever the map has no entry for the current index; advances every step
            var fallbackValue = lowValue
            // A single instant is taken for the whole batch, so every timestamp is offset from the
            // same moment.
            val instant = Instant.now()
            (1..(highValue - lowValue)).forEach {
                // At step it the fallback equals lowValue + it - 1. For example, lowValue 80 and
                // highValue 120 give 40 steps, and step 30, which has no table entry, gets life
                // count 109.
                val lifeCount = map[it]?.first ?: fallbackValue
                // The date is the batch instant minus (highValue - lifeCount) * 10 ms in Long
                // arithmetic. For example, highValue 120 and table life count 114 give a date 60
                // ms earlier, and a life count above highValue gives a later date.
                val realtimeCgmReading = MSLibre3RealtimeReadingEvent(
                    serialNumber,
                    lifeCount,
                    Date.from(instant.minusMillis(((highValue - lifeCount) * 10L))),
                    map[it]?.second ?: fallbackValue,
                    reading.trend,
                    reading.rateOfChange,
                    reading.dqError.toInt(),
                    reading.actionableStatus == 1,
                    reading.sensorCondition,
                    reading.glycemicAlarmStatus,
                    reading.historicalLifeCount,
                    reading.historicalReading,
                    reading.historicalReadingDQError.toInt(),
                    reading.resultRangeStatus,
                    reading.temperatureStatus,
                    reading.temperature,
                    reading.projectedGlucose,
                    reading.fastData,
                    reading.uncappedCurrentMgDl,
                    reading.uncappedHistoricMgDl,
                    isWaitingForPatchStatus.get() || backFillInProgress,
                    userResultRange.b(),
                    true,
                    false,
                    false)
                rssiCompletionEventList.add(realtimeCgmReading)
                fallbackValue++
            }
            // The table is logged only after all steps are added, and only when the life count
            // matched highValue.
            printMap(map)
            // Logs the whole list, including entries that were in it before this call.
            printRssiCompletionEventList(map, rssiCompletionEventList)
        }
    }
}
