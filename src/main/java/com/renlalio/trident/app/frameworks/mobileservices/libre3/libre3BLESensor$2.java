/*
 * Handles the outcome of a BLE scan for the sensor, and found, error and timeout each pass false
 * to access$2302. A found device is stored through access$2402. It is then reported to the state
 * machine from access$2600 as an MSLibre3DeviceFoundEvent, stamped with the current time, its
 * address, name and RSSI, and carrying the MSDevice from access$2500.
 */
package com.renlalio.trident.app.frameworks.mobileservices.libre3;

import android.bluetooth.BluetoothDevice;

import com.renlalio.trident.app.frameworks.mobileservices.IMSScannerCallback;
import com.renlalio.trident.app.frameworks.mobileservices.MSLog;
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3DeviceFoundEvent;

import java.time.Instant;
import java.util.Date;

class libre3BLESensor$2 implements IMSScannerCallback {

   	final libre3BLESensor this$0;

	libre3BLESensor$2(libre3BLESensor libre3blesensor) {
		this$0 = libre3blesensor;
	}

	@Override
	public void onDeviceFound(BluetoothDevice device, int rssi){
		libre3BLESensor.access$2302(this$0, false);
        MSLog.g(libre3BLESensor.access$000(), "BLE: Discovered BLE device " + device.getName());
    	libre3BLESensor.access$2402(this$0, device);
    	// BluetoothDevice.getName() can return null, and that null then goes into both the message
    	// above and the event.
    	libre3BLESensor.access$2600(this$0).handleEvent(new MSLibre3DeviceFoundEvent(Date.from(Instant.now()), device.getAddress(), device.getName(), rssi).setDevice(libre3BLESensor.access$2500(this$0)));
	}
	
	@Override
	public void onScanError(int error){
        MSLog.g(libre3BLESensor.access$000(), "BLE: Scan error: " + error);
		libre3BLESensor.access$2302(this$0, false);
	}
	
	@Override
	public void onScanTimeout(){
        MSLog.g(libre3BLESensor.access$000(), "BLE: Scan timeout (something went wrong!)");
		libre3BLESensor.access$2302(this$0, false);
	}
}
