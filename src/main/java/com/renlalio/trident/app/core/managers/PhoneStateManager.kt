/*
 * Builds a fresh PhoneState at each call, holding only Bluetooth's on or off state.
 */
package com.renlalio.trident.app.core.managers

import android.bluetooth.BluetoothManager
import com.renlalio.trident.app.TridentMainApplication
import com.renlalio.trident.app.core.state.phone.PhoneState

/** Reads the phone's state. */
object PhoneStateManager {
    fun getPhoneState(): PhoneState {
        val adapter = TridentMainApplication.appContext().getSystemService(BluetoothManager::class.java)?.adapter
        // A missing Bluetooth service or adapter gives null, which counts as DISABLE just like an
        // adapter that is off.
        val ble = if (adapter?.isEnabled == true) PhoneState.PhoneServiceState.ENABLE else PhoneState.PhoneServiceState.DISABLE
        return PhoneState(mapOf(PhoneState.PhoneService.BLE to ble))
    }
}
