/*
 * Receives Android GATT events for one libre3BLESensor and forwards them to the sensor's static
 * native access$ methods, with the captured sensor as the first argument. On a connection it calls
 * access$100 and passes true to access$202. It then starts service discovery, unless access$400
 * says otherwise, in which case it calls access$600 at once. A successful discovery also leads to
 * access$600. Characteristic notifications are routed by UUID to one handler each. An RSSI result
 * is written into a stored pending event, which is then dispatched through access$1500 and
 * cleared.
 */
package com.renlalio.trident.app.frameworks.mobileservices.libre3;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.renlalio.trident.app.frameworks.mobileservices.MSLog;
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3CertificateReadEvent;
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3ChallengeDataReadEvent;
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3ConnectedEvent;
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3RealtimeReadingEvent;

class libre3BLESensor$1 extends BluetoothGattCallback {

   	/**
   	 * The sensor that owns this callback; every forwarded call passes it so the static accessors
   	 * act on that instance.
   	 */
   	final libre3BLESensor this$0;

	libre3BLESensor$1(libre3BLESensor libre3blesensor) {
		super();
		this$0 = libre3blesensor;
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState){
		// The base BluetoothGattCallback methods do nothing, so whether super runs first or last
		// does not change behaviour anywhere in this class.
		super.onConnectionStateChange(gatt, status, newState);
		MSLog.g(libre3BLESensor.access$000(), "BLE: newState " + newState + ", status " + status);
		
    	// Other states, such as connecting or disconnecting, match neither branch and only produce
    	// the message above.
    	if (newState == BluetoothProfile.STATE_CONNECTED){

            libre3BLESensor.access$100(this$0);
   			libre3BLESensor.access$202(this$0, true);
   			// isCapturingRSSIPerformance is a Boolean that this if unboxes, so it must hold a
   			// value before any connection arrives.
   			if (this$0.isCapturingRSSIPerformance)
   				libre3BLESensor.access$300(this$0);

    		// When access$400 returns true, discovery is skipped and access$600 runs at once, the
    		// same call a successful onServicesDiscovered makes, so both paths end in the same
    		// step.
    		if (!libre3BLESensor.access$400(this$0)){
                // Discovers services offered by a remote device as well as their characteristics and descriptors.
                // This asynchronous operation is complete when the BluetoothGattCallback.onServicesDiscovered(BluetoothGatt, int) callback is triggered.
    			libre3BLESensor.access$500(this$0).discoverServices();
    		} else {
    			libre3BLESensor.access$600(this$0);
    		}
        }else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
        	MSLog.g(libre3BLESensor.access$000(), "ERROR: disconnected with status : " + status);
        	// The disconnect status reaches access$700 unchanged, so that method sees the same
        	// code that went to MSLog.g.
        	libre3BLESensor.access$700(this$0, status);
        }
	}
	
	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		super.onServicesDiscovered(gatt, status);
        // On failure no accessor is called; the status only goes to MSLog.g twice.
        if (status == BluetoothGatt.GATT_SUCCESS) {
        	libre3BLESensor.access$600(this$0);
        } else {
        	MSLog.g(libre3BLESensor.access$000(), "BLE: Services discovery error: " + status);
        	MSLog.g(libre3BLESensor.access$000(), "ERROR: Service discovery error " + status);
        }
	}
	
    @Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		super.onCharacteristicChanged(gatt, characteristic);
		// UUIDs are tested in a fixed order and the first match wins; a notification from any UUID
		// not listed here is ignored.
		if(characteristic.getUuid().equals(MSLibre3Constants.LIBRE3_CHAR_GLUCOSE_DATA)) {
			libre3BLESensor.access$1000(this$0, characteristic);
    	}  else if(characteristic.getUuid().equals(MSLibre3Constants.LIBRE3_CHAR_PATCH_STATUS)) {
    		libre3BLESensor.access$800(this$0, characteristic);
    	}  else if(characteristic.getUuid().equals(MSLibre3Constants.LIBRE3_CHAR_HISTORIC_DATA)) {
    		libre3BLESensor.access$1100(this$0, characteristic);
    	}  else if(characteristic.getUuid().equals(MSLibre3Constants.LIBRE3_CHAR_PATCH_CONTROL)) {
    		libre3BLESensor.access$1200(this$0, characteristic);
    	}  else if (characteristic.getUuid().equals(MSLibre3Constants.LIBRE3_SEC_CHAR_CERT_DATA)){
    		// Certificate and challenge data share access$1300, and the event is built only when
    		// it returns zero or less, taking its bytes from access$1400 at that moment. For
    		// example, a return of 3 raises nothing on this call, and a later notification that
    		// returns 0 raises the event.
    		if (libre3BLESensor.access$1300(this$0, characteristic) <= 0){
        		libre3BLESensor.access$1500(this$0, new MSLibre3CertificateReadEvent(libre3BLESensor.access$1400(this$0))); 
            }
    	}  else if (characteristic.getUuid().equals(MSLibre3Constants.LIBRE3_SEC_CHAR_CHALLENGE_DATA)){
    		if (libre3BLESensor.access$1300(this$0, characteristic) <= 0){
    			libre3BLESensor.access$1500(this$0, new MSLibre3ChallengeDataReadEvent(libre3BLESensor.access$1400(this$0))); 
            }  		
    	} else if (characteristic.getUuid().equals(MSLibre3Constants.LIBRE3_SEC_CHAR_COMMAND_RESPONSE)){
    		libre3BLESensor.access$1600(this$0, characteristic);
    	} else if (characteristic.getUuid().equals(MSLibre3Constants.LIBRE3_CHAR_EVENT_LOG)){
    		libre3BLESensor.access$1700(this$0, characteristic);
    	} else if (characteristic.getUuid().equals(MSLibre3Constants.LIBRE3_CHAR_FACTORY_DATA)){
    		libre3BLESensor.access$1800(this$0, characteristic);
    	} else if (characteristic.getUuid().equals(MSLibre3Constants.LIBRE3_CHAR_CLINICAL_DATA)){
    		libre3BLESensor.access$1900(this$0, characteristic);
    	}
	};
	
	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		// Only a successful patch status read is handled. It goes to the same handler as its
		// notification, so both paths share one parser. Other reads are dropped.
		if(status == BluetoothGatt.GATT_SUCCESS && characteristic.getUuid().equals(MSLibre3Constants.LIBRE3_CHAR_PATCH_STATUS)) {
			libre3BLESensor.access$800(this$0, characteristic);
        }
		super.onCharacteristicRead(gatt, characteristic, status);
	};
	
	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		super.onCharacteristicWrite(gatt, characteristic, status);
		// Every write result, success or failure, is forwarded with its status, with no UUID
		// filtering here.
		libre3BLESensor.access$900(this$0, characteristic, status);
	}

	@Override
	public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		// Descriptor reads and MTU changes are not forwarded to the sensor.
		super.onDescriptorRead(gatt, descriptor, status);
    }

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		super.onDescriptorWrite(gatt, descriptor, status);
		// Passes the characteristic that owns the descriptor, not the descriptor itself, so
		// access$2000 learns which characteristic's descriptor write finished.
		libre3BLESensor.access$2000(this$0, descriptor.getCharacteristic(), status);
	}
	
	@Override
	public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
		super.onMtuChanged(gatt, mtu, status);
	}
	
	@Override
	public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
		super.onReadRemoteRssi(gatt, rssi, status);
		// After a failed read, 0 replaces the value Android passed in, for both access$2100 and
		// the pending event.
		if (status != BluetoothGatt.GATT_SUCCESS){
			MSLog.g(libre3BLESensor.access$000(), "Error reading RSSI, error " + status);
			rssi = 0;
		}
		// isCapturingRSSI is unboxed here, so it must be non-null when an RSSI result arrives.
		if (this$0.isCapturingRSSI){
			libre3BLESensor.access$2100(this$0, rssi);
		}
		// With no pending event, the reading only goes to access$2100, and only while capturing.
		if (libre3BLESensor.access$2200(this$0) == null){
			return;
		}
		// Only these two event types receive the RSSI; any other pending event is dispatched
		// unchanged.
		if (libre3BLESensor.access$2200(this$0) instanceof MSLibre3ConnectedEvent){
			((MSLibre3ConnectedEvent)libre3BLESensor.access$2200(this$0)).setRssi(rssi);
		} else if (libre3BLESensor.access$2200(this$0) instanceof MSLibre3RealtimeReadingEvent){
			((MSLibre3RealtimeReadingEvent)libre3BLESensor.access$2200(this$0)).setRssi(rssi);
		}
		libre3BLESensor.access$1500(this$0, libre3BLESensor.access$2200(this$0));
		// Clearing right after dispatch means a second RSSI result returns at the null check
		// unless a new event has been stored meanwhile.
		libre3BLESensor.access$2202(this$0, null);
	}
}
