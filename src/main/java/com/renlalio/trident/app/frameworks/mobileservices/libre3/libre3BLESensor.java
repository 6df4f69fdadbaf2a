/*
 * Declares the sensor's BLE operations as native methods: scanning, connecting, notifications, the
 * security exchange, patch commands and session end, with static set-up done in native code from
 * the scp library. The Java side holds the field layout and two constructors that build their
 * state through a pair of native calls. It also holds the static access$ methods that the GATT
 * callback libre3BLESensor$1 and the scanner callback libre3BLESensor$2 call into. Broadcasts
 * arrive through onReceive and timer expiries through OnTimeout, both native.
 */
package com.renlalio.trident.app.frameworks.mobileservices.libre3;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renlalio.trident.app.frameworks.core.ITimedClient;
import com.renlalio.trident.app.frameworks.core.Timer;
import com.renlalio.trident.app.frameworks.mobileservices.IMSScanner;
import com.renlalio.trident.app.frameworks.mobileservices.IMSScannerCallback;
import com.renlalio.trident.app.frameworks.mobileservices.MSDevice;
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3Event;
import com.renlalio.trident.app.frameworks.mobileservices.libre3.security.ISecurityContext;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import scp.Loader;

public class libre3BLESensor extends BroadcastReceiver implements ILibre3Sensor, ITimedClient {
	static private final String TAG = null;
	static private String BLE_LOG;
	static private final Object syncObject = null;
	private byte[] oneMinuteRawData;
	private int oneMinuteReadingSize = 0;
	private int oneMinutePacketNumber = 0;
	private libre3StateMachine stateMachine;
	private MSDevice msDevice;
	private LinkedList<MSLibre3Event> pendingEvents;
	private IMSScanner scanner;
	private IMSScannerCallback scanCallback;
	private boolean isScanning;
	private BluetoothDevice bleDevice;
	private AtomicBoolean isWaitingForPatchStatus;
	private boolean inShutdown;
	private libre3SensorInitParam initParam;
	private boolean autoConnect;
	private BluetoothGatt bleGatt;
	private boolean isServicesDiscovered;
	private BluetoothGattService gattServiceDeviceInfo;
	private BluetoothGattService gattServiceSecurity;
	private BluetoothGattService gattServiceADC;
	private BluetoothGattService gattServiceDebug;
	private BluetoothGattCallback gattCallback;
	private boolean wasConnected;
	private int lastRSSI;
	private boolean pendingTermination;
	private int terminateReason;
	private Boolean wasAuthorized;
	private libre3DPCRLInterface crlInterface;
	private int currentControlCommand;
	private Boolean isNotificationSuspended;
	private int currentLifeCount;
	/**
	 * Package-private so the GATT callback can read it directly; being a Boolean, it is unboxed
	 * there and must not be null.
	 */
	Boolean isCapturingRSSI;
	private int rssiCaptureIntervalSeconds;
	private MSLibre3Event rssiCompletionEvent;
	Timer timerRSSI;
	private boolean backFillInProgress;
	private Date currentGlucoseDateTime;
	private Date sensorEndTime;
	private int backFillStartLifeCount;
	private boolean clinicalBackFillInProgress;
	private int backFillStartHistoricLifeCount;
	private int historicalRecordCount;
	private MSLibre3Event shutdownEvent;
	/**
	 * Read directly by the GATT callback on connect to decide whether access$300 runs; unboxed
	 * there like isCapturingRSSI.
	 */
	Boolean isCapturingRSSIPerformance;
	Timer timerAuthentication;
	Timer timerPatchStatus;
	Timer timerReading;
	private Timer timerCommandRetry;
	private int rdtLength;
	private int rdtSequence;
	private int rdtBytes;
	private byte[] rdtData;
	private HashMap<Integer, byte[]> controlCommandQue;
	private ReentrantLock commandQueLock;
	private int wrtOffset;
	private byte[] wrtData;
	private String deviceUID;
	private String serialNumber;
	private String knownBDAddress;
	private boolean securedConnection;
	private BluetoothGattCharacteristic gattCharGlucoseData;
	private BluetoothGattCharacteristic gattCharPatchStatus;
	private BluetoothGattCharacteristic gattCharHistoricData;
	private BluetoothGattCharacteristic gattCharClinicalData;
	private BluetoothGattCharacteristic gattCharPatchDataControl;
	private BluetoothGattCharacteristic gattCharEventLog;
	private BluetoothGattCharacteristic gattCharFactoryData;
	private BluetoothGattCharacteristic gattCharChallengeData;
	private BluetoothGattCharacteristic gattCharCommandResponse;
	private BluetoothGattCharacteristic gattCharCertificateData;
	private ISecurityContext securityContext;
	private ByteArrayOutputStream factoryData;
	private byte[] bleLoginPassword;
	private boolean sessionEnded;
	int securityState;
	private libre3BLEPerfEvent perfEvent;
	private long elapsedTime;
	private Context appContext;
	private int MAX_WRITE_OFFSET_DATA_LENGTH;

	static private boolean WRITE_AT_OFFSET_ENABLED;
	static private int READING_TIMEOUT_SECS;
	static private int PATCH_STATUS_TIMEOUT_SECS;
	static private int PATCH_UNRELIABLE_LIFECOUNT;
	static private final SimpleDateFormat df = null;
	static public final UUID CONFIG_DESCRIPTOR = null;
	static private int AUTHENTICATION_TIMEOUT_SECS;
	static private int CONTROL_COMMAND_RETRY_INTERVAL_SECS;
	static private int CTRL_CMD_FACTORY_DATA;
	static private int CTRL_CMD_BACKFILL_CLINICAL;
	static private int CTRL_CMD_BACKFILL_HISTORIC;
	static private int CTRL_CMD_EVENTLOG;
	static private int CTRL_CMD_SHUTDOWN_PATCH;
	
	static private int ONE_MINUTE_PACKET_0_SIZE;
	static private int ONE_MINUTE_PACKET_1_SIZE;
	static private int ONE_MINUTE_READING_RAW_SIZE;
	static private int BLE_MTU_SIZE;
	static private boolean PERF_LOGGING_ENABLED;
	static private libre3BLESensor staticLibre3BLESensor;
	static private int PATCH_EVENTTYPE_ERROR_CODE;
	static private int TIMER_TYPE_AUTHENTICATION;
	static private int TIMER_TYPE_PATCH_STATUS;
	static private int TIMER_TYPE_READING;
	static private int TIMER_TYPE_RSSI_CAPTURE;
	static private int TIMER_TYPE_RETRY_CONTROL_COMMAND;
	static private int STATE_NONE;
	static private int STATE_AUTHORIZING;
	static private int STATE_AUTHENTICATING;

	/**
	 * Called from the static initialiser, after the library load.
	 */
	private static native void $scp$COI();
	/**
	 * Constructor helpers come in pairs: each B-prefixed native returns an Object[] that the
	 * E-prefixed native with the same suffix receives together with this.
	 */
	private static native Object[] $scp$B6d0fb17a(libre3StateMachine stateMachine, MSDevice msDevice, String adcBaseUrl, Object adcHTTPHandler);
	private static native Object[] $scp$Bb905f191();
	private static native void $scp$Eb905f191(Object thiz, Object state);
	private static native void $scp$E6d0fb17a(Object thiz, Object state);
	@Override
	public native void OnTimeout(Object arg0);

	/**
	 * The second native call consumes the array the first returns, so the two must run in this
	 * order.
	 */
	public libre3BLESensor() {
		super();
		Object[] state = $scp$Bb905f191();
		$scp$Eb905f191(this, state);
	}
	
	/**
	 * The four arguments reach only the first native call; this constructor keeps no Java
	 * reference to them.
	 */
	public libre3BLESensor(libre3StateMachine stateMachine, MSDevice msDevice, String adcBaseUrl, Object adcHTTPHandler) {
		super();
		Object[] state = $scp$B6d0fb17a(stateMachine, msDevice, adcBaseUrl, adcHTTPHandler);
		$scp$E6d0fb17a(this, state);
	}

	// Accessors used by the GATT and scanner callbacks; implemented in the native library.
	static native String access$000();

	/**
	 * Called right after a connection reaches STATE_CONNECTED, before access$202.
	 */
	static native void access$100(libre3BLESensor sensor);

	/**
	 * Receives each GLUCOSE_DATA notification.
	 */
	static native void access$1000(libre3BLESensor sensor, BluetoothGattCharacteristic characteristic);

	/**
	 * Receives each HISTORIC_DATA notification.
	 */
	static native void access$1100(libre3BLESensor sensor, BluetoothGattCharacteristic characteristic);

	/**
	 * Receives each PATCH_CONTROL notification.
	 */
	static native void access$1200(libre3BLESensor sensor, BluetoothGattCharacteristic characteristic);

	/**
	 * Given CERT_DATA and CHALLENGE_DATA notifications; the callback raises the matching read
	 * event only when the returned int is zero or less.
	 */
	static native int access$1300(libre3BLESensor sensor, BluetoothGattCharacteristic characteristic);

	/**
	 * Supplies the bytes for the certificate or challenge read event once access$1300 returns zero
	 * or less.
	 */
	static native byte[] access$1400(libre3BLESensor sensor);

	/**
	 * Receives every event the GATT callback dispatches: certificate and challenge read events and
	 * the pending RSSI event.
	 */
	static native void access$1500(libre3BLESensor sensor, MSLibre3Event event);

	/**
	 * Receives each COMMAND_RESPONSE notification.
	 */
	static native void access$1600(libre3BLESensor sensor, BluetoothGattCharacteristic characteristic);

	/**
	 * Receives each EVENT_LOG notification.
	 */
	static native void access$1700(libre3BLESensor sensor, BluetoothGattCharacteristic characteristic);

	/**
	 * Receives each FACTORY_DATA notification.
	 */
	static native void access$1800(libre3BLESensor sensor, BluetoothGattCharacteristic characteristic);

	/**
	 * Receives each CLINICAL_DATA notification.
	 */
	static native void access$1900(libre3BLESensor sensor, BluetoothGattCharacteristic characteristic);

	/**
	 * Given the characteristic that owns a written descriptor, plus the write status.
	 */
	static native void access$2000(libre3BLESensor sensor, BluetoothGattCharacteristic characteristic, int status);

	/**
	 * The GATT callback passes true on every connection and ignores the return value.
	 */
	static native boolean access$202(libre3BLESensor sensor, boolean value);

	/**
	 * Given the RSSI, or 0 after a failed read, only while isCapturingRSSI is true.
	 */
	static native void access$2100(libre3BLESensor sensor, int rssi);

	/**
	 * Read by onReadRemoteRssi; null there means no event is waiting for an RSSI value.
	 */
	static native MSLibre3Event access$2200(libre3BLESensor sensor);

	/**
	 * Called with null right after the pending event is dispatched.
	 */
	static native MSLibre3Event access$2202(libre3BLESensor sensor, MSLibre3Event event);

	/**
	 * The scanner callback passes false on each found device, error and timeout, and ignores the
	 * return value.
	 */
	static native boolean access$2302(libre3BLESensor sensor, boolean value);

	/**
	 * Given each device the scanner reports.
	 */
	static native BluetoothDevice access$2402(libre3BLESensor sensor, BluetoothDevice device);

	/**
	 * Supplies the MSDevice attached to the device-found event.
	 */
	static native MSDevice access$2500(libre3BLESensor sensor);

	/**
	 * Supplies the state machine whose handleEvent receives the device-found event.
	 */
	static native libre3StateMachine access$2600(libre3BLESensor sensor);

	/**
	 * Called on connect only while isCapturingRSSIPerformance is true.
	 */
	static native void access$300(libre3BLESensor sensor);

	/**
	 * Decides the connect path: true skips service discovery and calls access$600 directly.
	 */
	static native boolean access$400(libre3BLESensor sensor);

	/**
	 * The connection callback starts discovery on this returned object, not on the gatt parameter
	 * it was handed.
	 */
	static native BluetoothGatt access$500(libre3BLESensor sensor);

	/**
	 * Runs after a successful discovery, or at once on connect when access$400 returned true.
	 */
	static native void access$600(libre3BLESensor sensor);

	/**
	 * Receives the raw status of a disconnect.
	 */
	static native void access$700(libre3BLESensor sensor, int status);

	/**
	 * Handles PATCH_STATUS from both notifications and successful reads.
	 */
	static native void access$800(libre3BLESensor sensor, BluetoothGattCharacteristic characteristic);

	/**
	 * Gets every characteristic write result with its status.
	 */
	static native void access$900(libre3BLESensor sensor, BluetoothGattCharacteristic characteristic, int status);

	@Override
	public native boolean scanForSensor();

	@Override
	public native boolean closeDevice();

	@Override
	public native boolean connect(boolean autoConnect);

	@Override
	public native boolean disconnect();

	@Override
	public native boolean enableNotification();

	@Override
	public native boolean enableSecurityNotifications();

	@Override
	public native boolean readSecurityCert();

	@Override
	public native boolean readChallengeData();

	@Override
	public native boolean sendChallengeData(byte[] certData);

	@Override
	public native boolean sendSecurityCommand(byte command, byte[] para1);

	@Override
	public native void checkAuthorization(Boolean para1);

	@Override
	public native void onReceive(Context arg0, Intent arg1);

	@Override
	public native boolean getPatchStatus();

	@Override
	public native boolean getHistoricRecords(int rangeStart, int rangeEnd);

	@Override
	public native boolean getEventLog();

	@Override
	public native boolean getBackFillData();

	@Override
	public native boolean getFactoryData();

	@Override
	public native boolean sendSecurityCert(byte[] certData);

	@Override
	public native byte[] getPatchPIN();

	@Override
	public native byte[] getPatchPreAuthorization();

	@Override
	public native void setAuthenticationComplete();

	@Override
	public native void setAuthorizationComplete(ISecurityContext arg0, byte[] arg1);

	@Override
	public native int getStartingLifeCount();

	@Override
	public native void endSession();

	@Override
	public native String getSerialNumber();

	// Static state is initialised by the native library.
	static {
		// If libscp cannot be loaded, loadLibrary throws UnsatisfiedLinkError and class
		// initialisation fails. After that, no constructor or native method of this class can run.
		System.loadLibrary("scp");
		Loader.l(420585471);
		$scp$COI();
	}
}
