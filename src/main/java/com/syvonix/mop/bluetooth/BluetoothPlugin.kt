/*
 * Bridges Android Bluetooth LE to applet JavaScript. `invoke` first checks the adapter state, the
 * "scope.bluetooth" grant and whether the adapter was opened in `checkAdapterAvailable`. It then
 * routes each named call through `dispatch` to a handler that answers through its ICallback.
 * Asynchronous platform callbacks (scan results, GATT client and server callbacks, adapter and
 * beacon broadcasts) are pushed to JavaScript as named events through `emitEvent`. Handlers share
 * state: `adapterOpened`, GATT clients keyed by deviceId, GATT servers keyed by a generated
 * serverId, the discovered-device map, and a single pending read and write callback with their
 * retry queues. Callers are expected to open the adapter first, then scan and connect before any
 * service or characteristic call, and to finish with `closeBluetoothAdapter` or `onDestroy`.
 */
package com.syvonix.mop.bluetooth

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.Parcelable
import android.support.v4.app.FragmentActivity
import android.text.TextUtils
import android.util.Base64
import android.util.Log

import com.syvonix.lib.applet.api.AppletApi
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.modules.ext.registerReceiverCompat
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.Identifier
import org.altbeacon.beacon.Region
import com.google.gson.Gson

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.LinkedList
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * One instance serves one host activity; its constructor registers two broadcast receivers, so
 * every instance needs a matching `onDestroy` to unregister them.
 */
class BluetoothPlugin(private val host: Host) : AppletApi(host.activity) {

    /**
     * Error table returned to JavaScript; each entry pairs a numeric errCode with an errMsg, and
     * the third field only documents the entry in code.
     */
    companion object {
        private const val TAG = "BluetoothPlugin"

        /**
         * errCode 0 marks success; several paths append result fields to this JSON, such as
         * "available" and "discovering" in `checkAdapterAvailable`.
         */
        private val SUCCESS = ErrorInfo(0, "", "正常")

        private val ALREADY_CONNECT = ErrorInfo(-1, "already connet", "已连接")

        private val AUTH_DENY = ErrorInfo(103, "auth deny", "无蓝牙权限")

        private val NOT_INIT = ErrorInfo(10000, "not init", "未初始化蓝牙适配器")

        private val NOT_AVAILABLE = ErrorInfo(10001, "not available", "当前蓝牙适配器不可用")

        private val NO_DEVICE = ErrorInfo(10002, "no device", "没有找到指定设备")

        private val CONNECTION_FAIL = ErrorInfo(10003, "connection fail", "连接失败")

        private val NO_SERVICE = ErrorInfo(10004, "no service ", "没有找到指定服务")

        private val NO_CHARACTERISTIC = ErrorInfo(10005, "no characteristic", "没有找到指定特征")

        private val NO_CONNECTION = ErrorInfo(10006, "no connection", "当前连接已断开")

        private val PROPERTY_NOT_SUPPORT = ErrorInfo(10007, "property not support", "当前特征不支持此操作")

        private val SYSTEM_ERROR = ErrorInfo(10008, "system error", "其余所有系统上报的异常")

        private val SYSTEM_NOT_SUPPORT =
            ErrorInfo(10009, "system not support", "Android 系统特有，系统版本低于 4.3 不支持 BLE")

        private val OPERATE_TIME_OUT = ErrorInfo(10012, "operate time out", "连接超时")

        private val INVALID_DATA = ErrorInfo(10013, "invalid_data", "连接 deviceId 为空或者是格式不正确")

        private val ERROR_UNSUPPORT = ErrorInfo(11000, "unsupport", "系统或设备不支持")

        private val BLUETOOTH_UNAVAILABLE =
            ErrorInfo(11001, "bluetooth service unavailable", "蓝牙服务不可用")

        private val LOCATION_UNAVAILABLE =
            ErrorInfo(11002, "location service unavailable", "位置服务不可用")

        private val ALREADY_START = ErrorInfo(11003, "already start", "已经开始搜索")

        private val NOT_START_BEACON = ErrorInfo(11004, "not startBeaconDiscovery", "还未开始搜索")

        /**
         * Used by `createConnection` when the connection callback reports any nonzero status other
         * than GATT_FAILURE.
         */
        private val SYSTEM_ERROR_11005 = ErrorInfo(11005, "system error", "系统错误")

        private val INVALID_PARAM = ErrorInfo(11006, "invalid data", "参数不正确")

        /**
         * Only errCode and errMsg are written by `toJson`; desc never leaves the process.
         */
        data class ErrorInfo(private val errCode: Int, private val errMsg: String, private val desc: String) {

            fun toJson(): JSONObject = JSONObject()
                .put("errCode", errCode)
                .put("errMsg", errMsg)

            // Joins the extra text after a comma, so INVALID_DATA.toJson("DEFAULT_MIN_MTU=22")
            // yields errCode 10013 with errMsg "invalid_data,DEFAULT_MIN_MTU=22".
            fun toJson(extraErrMessage: String): JSONObject =
                JSONObject().put("errCode", errCode).put("errMsg", errMsg + "," + extraErrMessage)

        }
    }

    private val activity: FragmentActivity = host.activity

    private val gson = Gson()

    /**
     * The platform returns null here on hardware without Bluetooth; `checkAdapterAvailable` checks
     * for null before most handlers run.
     */
    private val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

    private val bluetoothManager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

    /**
     * Local GATT servers keyed by the upper-case random UUID that `createPeripheralServer` hands
     * back as serverId; peripheral calls look the server up by the serverId they are given.
     */
    private val gattServers = mutableMapOf<String, BluetoothGattServer>()

    /**
     * Every GATT client opened by `createConnection`, keyed by deviceId (the device address),
     * including clients still waiting to connect; used to replace an earlier attempt and to close
     * everything in `closeAdapter`.
     */
    private val bluetoothGatts = mutableMapOf<String, BluetoothGatt>()

    /**
     * Holds only clients whose connection callback reported success and STATE_CONNECTED. All
     * per-device operations look up here, so they fail with NO_CONNECTION until that callback has
     * run.
     */
    private val connectedGatts = mutableMapOf<String, BluetoothGatt>()

    /**
     * `getRssi` stores the caller here per deviceId, and `onReadRemoteRssi` answers it later;
     * entries are dropped only by `closeAdapter`.
     */
    private val rssiCallbacks = mutableMapOf<String, ICallback>()

    /**
     * Turns adapter broadcasts into both the adapter-state event and the beacon-service event.
     */
    private val adapterStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // A missing extra gives 0, and every state except STATE_ON, including
                    // STATE_TURNING_ON, is reported as unavailable.
                    val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)
                    // Passes the current scan flag; `onAdapterStateChanged` drops the event if
                    // neither value changed since the last report.
                    onAdapterStateChanged(state == BluetoothAdapter.STATE_ON, discovering)
                    // Beacon discovery counts as active while `beaconRegion` is set.
                    emitBeaconServiceChange(state == BluetoothAdapter.STATE_ON, beaconRegion != null)
                }

                // Bond transitions are matched but deliberately produce nothing, so pairing
                // progress never reaches the applet.
                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                    val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    // Bond state changes are received but not reported to the applet
                    when (device?.bondState) {
                        BluetoothDevice.BOND_BONDING -> Unit
                        BluetoothDevice.BOND_BONDED -> Unit
                        BluetoothDevice.BOND_NONE -> Unit
                    }
                }
            }
        }
    }

    /**
     * Receives beacon lists broadcast by BeaconService; it is registered with the host's broadcast
     * permission, so only senders holding that permission can deliver to it.
     */
    private val beaconUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ACTION_BEACON_UPDATE" -> {
                    val newBeacons = intent.getParcelableArrayListExtra<Beacon>("beacons")
                    Log.d(TAG, "ACTION_BEACON_UPDATE:$newBeacons")
                    // Replaces the whole list; `getBeacons` and the onBeaconUpdate event both read
                    // from this latest snapshot.
                    beaconsList = newBeacons!!
                    emitEvent("onBeaconUpdate", beaconsJson())
                }
            }
        }
    }

    /**
     * Main-looper handler used for retry and timeout tasks and for answering GATT read and write
     * results, since GATT callbacks arrive off the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Pending connection timeouts keyed by the GATT client object; an entry is removed when the
     * connection resolves, the timeout fires, or the plugin is destroyed.
     */
    private val connectionTimeoutTasks = hashMapOf<BluetoothGatt, Runnable>()

    // Reads and writes that could not be started are queued and retried once the pending one completes
    private var readRetryTask: Runnable? = null
    /**
     * At most one read reply is tracked: a successful `readCharacteristic` overwrites it, and
     * `onCharacteristicRead` answers and clears it.
     */
    private var readCallback: ICallback? = null
    /**
     * Retry tasks for reads the stack refused; `onCharacteristicRead` pops the head and posts it
     * 200 ms later.
     */
    private var readQueue = LinkedList<Runnable>()

    private var writeRetryTask: Runnable? = null
    /**
     * Mirrors `readCallback` for writes; `onCharacteristicWrite` answers and clears it.
     */
    private var writeCallback: ICallback? = null
    /**
     * Retry tasks for refused writes, drained one per `onCharacteristicWrite`.
     */
    private var writeQueue = LinkedList<Runnable>()

    /**
     * Filled by scan results with the latest entry per address; `stopScan` does not clear it, only
     * `closeAdapter` does, so `getBluetoothDevices` lists everything seen since opening.
     */
    private val deviceMap = mutableMapOf<String, Device>() // deviceId => Device

    /**
     * Addresses already reported in the current scan session; `stopScan` clears it so the next
     * scan reports every device again.
     */
    private val discoveredAddresses = mutableSetOf<String>()

    /**
     * A single shared instance, because `stopScan` must pass the same object that `startScan`
     * registered.
     */
    private val scanCallback: ScanCallback = object : ScanCallback() {
        override fun onBatchScanResults(results: List<ScanResult>) {
            Log.d(TAG, "onBatchScanResults:$results")
            handleResults(results)
        }

        // Scan failures are only logged; no event or callback tells the applet.
        override fun onScanFailed(errorCode: Int) {
            Log.e(TAG, "onScanFailed:$errorCode")
        }

        // Fires when the report delay is 0; a positive interval delivers the same data through
        // `onBatchScanResults`.
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            Log.d(TAG, "onScanResult:$result")
            handleResults(listOf(result))
        }

        // Converts a batch into (address, Device) pairs, turns them into a map so a repeated
        // address within one batch keeps its last result, and drops already-reported addresses
        // unless `allowDuplicates` is on. It emits one onBluetoothDeviceFound event per batch that
        // still has devices.
        private fun handleResults(results: List<ScanResult>) {
            results.map {
                it.device.address to Device(
                    name = it.device.name ?: it.scanRecord?.deviceName ?: "",
                    deviceId = it.device.address,
                    RSSI = it.rssi,
                    connectable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) it.isConnectable else null,
                    advertisData = it.scanRecord?.run {
                        // Absent or empty manufacturer data yields "" through the outer elvis;
                        // otherwise each entry is flattened to its 16-bit id followed by its
                        // payload, and all entries are joined in SparseArray key order.
                        manufacturerSpecificData?.takeIf { it.size() > 0 }?.run {
                            // Each entry is the manufacturer id (2 bytes) followed by its data
                            val bufList = LinkedList<ByteArray>()
                            for (i in 0 until size()) {
                                val key = keyAt(i)
                                val data = valueAt(i)
                                val bytes = ByteArray(2)
                                // Writes the id as 2 bytes in the device's native order; on a
                                // little-endian device id 0x0102 becomes bytes 02 01.
                                ByteBuffer.wrap(bytes).apply {
                                    order(ByteOrder.nativeOrder())
                                    asShortBuffer().put(key.toShort())
                                }
                                // Builds one entry as id bytes plus payload, so a 3-byte payload
                                // gives a 5-byte entry.
                                val keyData = ByteArray(bytes.size + data.size)
                                System.arraycopy(bytes, 0, keyData, 0, bytes.size)
                                System.arraycopy(data, 0, keyData, bytes.size, data.size)
                                bufList.add(keyData)
                            }
                            // `reduce` is safe because the `takeIf` above guarantees at least one
                            // entry; entries of 5 and 7 bytes give a 12-byte buffer.
                            val totalSize = bufList.map { it.size }.reduce { acc, size -> acc + size }
                            val totalBuf = ByteArray(totalSize)
                            var offset = 0
                            bufList.forEach {
                                System.arraycopy(it, 0, totalBuf, offset, it.size)
                                offset += it.size
                            }
                            // NO_WRAP keeps the Base64 text on a single line for the JSON event.
                            Base64.encodeToString(totalBuf, Base64.NO_WRAP)
                        }
                    } ?: "",
                    serviceUuids = it.scanRecord?.serviceUuids?.map { it.toString().uuidToUpperCase() } ?: emptyList(),
                    localName = it.scanRecord?.deviceName ?: "",
                    serviceData = it.scanRecord?.serviceData?.let { it.mapKeys { it.key.toString() } } ?: emptyMap(),
                )
            }.toMap().filter { allowDuplicates || !discoveredAddresses.contains(it.key) }.takeIf {
                it.isNotEmpty()
            }?.let {
                // Addresses are recorded before emitting, so later batches in the same scan skip
                // them.
                discoveredAddresses.addAll(it.keys)
                deviceMap.putAll(it)
                emitEvent("onBluetoothDeviceFound", JSONObject().put("devices", JSONArray(gson.toJson(it.values))))
            }
        }
    }

    /**
     * Every start adds its callback; `stopAdvertising` stops all of them at once, so advertising
     * cannot be stopped per server.
     */
    private val advertiseCallbacks = LinkedList<AdvertiseCallback>()

    /**
     * Events named here pass the "adapter not opened" check in `checkAdapterAvailable`, though the
     * later adapter-enabled and scope checks still apply.
     */
    private val adapterOnlyApis = listOf(
        "onBLEPeripheralConnectionStateChanged",
        "createBLEPeripheralServer",
        "addBLEPeripheralService",
        "stopBLEPeripheralAdvertising",
        "onCharacteristicReadRequest",
        "onCharacteristicSubscribed",
        "onCharacteristicUnsubscribed",
    )

    /**
     * Non-null exactly while beacon discovery is running; it doubles as the started flag for
     * start, stop and the service-change event.
     */
    private var beaconRegion: Region? = null

    /**
     * Set when `openBluetoothAdapter` is called with the adapter off; `onAdapterStateChanged`
     * replays the open for this appId once the adapter reports available.
     */
    private var pendingOpenAdapter: Pair<String, Boolean>? = null

    /**
     * Receivers are registered at construction, not in `onCreate`, and `onDestroy` unregisters
     * them, so the two must stay paired.
     */
    init {
        context.registerReceiverCompat(adapterStateReceiver, IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        }, null, null)
        context.registerReceiverCompat(beaconUpdateReceiver, IntentFilter().apply {
            addAction("ACTION_BEACON_UPDATE")
        }, context.broadcastPermission(), null)
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate")
    }

    /**
     * Teardown runs `closeAdapter` only if the adapter was opened, then unregisters both receivers
     * and cancels pending connection timeouts so none fire after destruction.
     */
    override fun onDestroy() {
        if (adapterOpened) {
            closeAdapter(null)
        }
        context.unregisterReceiver(adapterStateReceiver)
        context.unregisterReceiver(beaconUpdateReceiver)
        for ((_, r) in connectionTimeoutTasks) {
            handler.removeCallbacks(r)
        }
        connectionTimeoutTasks.clear()
        Log.d(TAG, "onDestroy")
        super.onDestroy()
    }

    /**
     * Every applet call enters here. If `checkAdapterAvailable` answers the callback itself, it
     * returns false and the handler never runs.
     */
    override fun invoke(appId: String, event: String, param: JSONObject, callback: ICallback) {
        // The pairing PIN is kept out of the log
        val loggedParam = if (param.has("pin")) JSONObject(param.toString()).put("pin", "***") else param
        FLog.d(TAG, "invoke (event:$event params:$loggedParam)")
        // Rejected calls have already been answered, so returning here leaves nothing pending.
        if (!checkAdapterAvailable(appId, event, callback)) return
        dispatch(appId, event, param, callback)
    }

    /**
     * Only request code 1002 is handled: RESULT_OK reports success and any other result reports
     * unauthorized; other request codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback?) {
        when (requestCode) {
            1002 ->
                if (resultCode == Activity.RESULT_OK) {
                    callback?.onSuccess(SUCCESS.toJson())
                } else {
                    callback?.unauthorized("")
                }
        }
    }

    /**
     * Names the host routes to `invoke`; each must have a matching branch in `dispatch`, or the
     * call does nothing.
     */
    override fun apis(): Array<String> = arrayOf(
        "openBluetoothAdapter",
        "closeBluetoothAdapter",
        "startBluetoothDevicesDiscovery",
        "stopBluetoothDevicesDiscovery",
        "getConnectedBluetoothDevices",
        "getBluetoothDevices",
        "getBluetoothAdapterState",
        "makeBluetoothPair",
        "writeBLECharacteristicValue",
        "setBLEMTU",
        "readBLECharacteristicValue",
        "notifyBLECharacteristicValueChange",
        "getBLEDeviceServices",
        "getBLEDeviceRSSI",
        "getBLEDeviceCharacteristics",
        "createBLEConnection",
        "closeBLEConnection",
        "createBLEPeripheralServer",
        "closeBLEPeripheralServer",
        "addBLEPeripheralService",
        "removeBLEPeripheralService",
        "startBLEPeripheralAdvertising",
        "stopBLEPeripheralAdvertising",
        "writeBLEPeripheralCharacteristicValue",
        "startBeaconDiscovery",
        "stopBeaconDiscovery",
        "getBeacons",
    )

    /**
     * Set on each scan start from allowDuplicatesKey and read by `handleResults`.
     */
    private var allowDuplicates = false

    /**
     * True between a successful scan start and `stopScan`; it is reported in adapter-state results
     * and events.
     */
    private var discovering = false

    /**
     * Latest beacon snapshot; emptied by `stopBeaconDiscovery`.
     */
    private var beaconsList: List<Beacon> = emptyList()

    /**
     * Unknown event names fall through silently. Only synchronous exceptions are caught:
     * IllegalArgumentException (for example a malformed UUID string) maps to INVALID_DATA, and
     * anything else, including the JSONException from a missing required key, maps to
     * SYSTEM_ERROR. Errors thrown later in platform or scope callbacks do not pass through here.
     */
    private fun dispatch(appId: String, event: String, param: JSONObject, callback: ICallback) {
        try {
            when (event) {
                "openBluetoothAdapter" -> openAdapterInternal(appId, event, callback)
                "closeBluetoothAdapter" -> closeAdapter(callback)
                "startBluetoothDevicesDiscovery" -> startScanWithPermission(appId, param, callback)
                "stopBluetoothDevicesDiscovery" -> stopScan(callback)
                "getConnectedBluetoothDevices" -> getConnectedDevices(param, callback)
                "getBluetoothDevices" -> getBluetoothDevices(callback)
                "getBluetoothAdapterState" -> getAdapterState(callback)
                "makeBluetoothPair" -> makePair(param, callback)
                "writeBLECharacteristicValue" -> writeCharacteristic(param, callback)
                "setBLEMTU" -> setMtu(param, callback)
                "readBLECharacteristicValue" -> readCharacteristic(param, callback)
                "notifyBLECharacteristicValueChange" -> notifyCharacteristicChange(param, callback)
                "getBLEDeviceServices" -> getServices(param, callback)
                "getBLEDeviceRSSI" -> getRssi(param, callback)
                "getBLEDeviceCharacteristics" -> getCharacteristics(param, callback)
                "createBLEConnection" -> createConnection(param, callback)
                "closeBLEConnection" -> closeConnection(param, callback)
                "createBLEPeripheralServer" -> createPeripheralServerWithScope(appId, event, callback)
                "closeBLEPeripheralServer" -> closePeripheralServer(param, callback)
                "addBLEPeripheralService" -> addPeripheralService(param, callback)
                "removeBLEPeripheralService" -> removeService(param, callback)
                "startBLEPeripheralAdvertising" -> startAdvertising(appId, param, callback)
                "stopBLEPeripheralAdvertising" -> stopAdvertising(callback)
                "writeBLEPeripheralCharacteristicValue" -> writePeripheralCharacteristic(param, callback)
                "startBeaconDiscovery" -> startBeaconDiscoveryWithPermission(param, callback)
                "stopBeaconDiscovery" -> stopBeaconDiscovery(callback)
                "getBeacons" -> getBeacons(param, callback)
            }
        } catch (e: Exception) {
            Log.e(TAG, "invoke", e)
            if (e is IllegalArgumentException) {
                callback.onFail(INVALID_DATA.toJson())
                return
            }
            callback.onFail(SYSTEM_ERROR.toJson())
        }
    }

    /**
     * Builds the beacon payload from `beaconsList`. major and minor come from the second and third
     * identifiers, accuracy is the library's distance estimate, and proximity is always 0.
     */
    private fun beaconsJson() = JSONObject().apply {
        put("beacons", JSONArray().apply {
            beaconsList.forEach {
                put(JSONObject().apply {
                    put("uuid", it.id1.toString())
                    put("major", it.id2.toInt())
                    put("minor", it.id3.toInt())
                    put("accuracy", it.distance)
                    put("proximity", 0)
                    put("rssi", it.rssi)
                })
            }
        })
    }

    /**
     * Returns the last broadcast snapshot without starting any work; the param object is not read.
     */
    private fun getBeacons(param: JSONObject, callback: ICallback) {
        val beaconJsonObject = beaconsJson()
        Log.d(TAG, "getBeacons:$beaconJsonObject")
        callback.onSuccess(beaconJsonObject)
    }

    /**
     * Shared by the start and stop paths and by the adapter receiver, so applets see one event
     * shape.
     */
    fun emitBeaconServiceChange(available: Boolean, discovering: Boolean) {
        emitEvent("onBeaconServiceChange", JSONObject().apply {
            put("available", available)
            put("discovering", discovering)
        })
    }

    private fun stopBeaconDiscovery(callback: ICallback?) {
        // With no active region it fails NOT_START_BEACON; the trailing `?: Unit` lets the early
        // return type-check when `closeAdapter` passes a null callback.
        beaconRegion ?: return callback?.onFail(NOT_START_BEACON.toJson()) ?: Unit
        val sendIntent = Intent(context, BeaconService::class.java).apply {
            action = "stopBeaconDiscovery"
        }
        // Discovery is stopped by sending an action to BeaconService rather than by a direct call.
        context.startService(sendIntent)
        beaconsList = emptyList()
        emitBeaconServiceChange(true, false)
        // The region is cleared only after the stop event, so the receiver's `beaconRegion !=
        // null` check stays correct afterwards.
        beaconRegion = null
        Log.d(TAG, "stopBeaconDiscovery")
        callback?.onSuccess(SUCCESS.toJson())
    }

    /**
     * Beacon scanning needs location permission. A user denial reports LOCATION_UNAVAILABLE, and
     * an applet-level disallow reports AUTH_DENY.
     */
    private fun startBeaconDiscoveryWithPermission(param: JSONObject, callback: ICallback) {
        if (context.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            startBeaconDiscovery(param, callback)
            return
        }
        activity.askForPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .onGranted { startBeaconDiscovery(param, callback) }
            .onDenied { callback.onFail(LOCATION_UNAVAILABLE.toJson()) }
            .onDisallowByApplet { callback.onFail(AUTH_DENY.toJson()) }
            .go()
    }

    /**
     * A second start while a region is active fails ALREADY_START. A missing, empty or malformed
     * uuids array fails INVALID_PARAM from the local catch, so the INVALID_DATA mapping in
     * `dispatch` never applies here.
     */
    private fun startBeaconDiscovery(param: JSONObject, callback: ICallback) {
        if (beaconRegion != null) {
            callback.onFail(ALREADY_START.toJson())
            return
        }
        val uuids: List<String>?
        try {
            uuids = param.optJSONArray("uuids")?.run {
                (0 until length()).map { getString(it) }
            }
            if (uuids == null || uuids.isEmpty()) {
                callback.onFail(INVALID_PARAM.toJson())
                return
            }
            // Every UUID is parsed before `beaconRegion` is assigned, so one bad entry such as
            // ["not-a-uuid"] leaves the region null and a retry is possible.
            beaconRegion = Region("myRegion", uuids.map { Identifier.fromUuid(UUID.fromString(it.uuidToUpperCase())) })
        } catch (e: Exception) {
            callback.onFail(INVALID_PARAM.toJson())
            return
        }
        val sendIntent = Intent(context, BeaconService::class.java).apply {
            action = "startBeaconDiscovery"
            // The region travels to BeaconService as a Parcelable extra together with the start
            // action.
            putExtra("region", beaconRegion as Parcelable)
        }
        context.startService(sendIntent)
        emitBeaconServiceChange(true, true)
        Log.d(TAG, "startBeaconDiscovery:$uuids")
        callback.onSuccess(SUCCESS.toJson())
    }

    /**
     * Looks up device, service and characteristic in that order and reports the first one missing.
     * Success depends only on `setCharacteristicNotification`, which routes updates to the
     * connection's `onCharacteristicChanged`.
     */
    private fun notifyCharacteristicChange(param: JSONObject, callback: ICallback) {
        val deviceId = param.getString("deviceId")
        val gatt = connectedGatts[deviceId] ?: run {
            callback.onFail(NO_CONNECTION.toJson())
            return
        }
        val serviceId = param.getString("serviceId").uuidToUpperCase()
        val characteristicId = param.getString("characteristicId").uuidToUpperCase()
        val state = param.getBoolean("state")
        val type = param.optString("type", "indication")
        val service = gatt.getService(UUID.fromString(serviceId)) ?: run {
            callback.onFail(NO_SERVICE.toJson())
            return
        }
        val characteristic = service.getCharacteristic(UUID.fromString(characteristicId))
            ?: run {
                callback.onFail(NO_CHARACTERISTIC.toJson())
                return
            }
        val result = gatt.setCharacteristicNotification(characteristic, state)
        Log.d(TAG, "notifyBLECharacteristicValueChange $deviceId $state res:$result")
        if (result) {
            // When the local change succeeds, the client configuration descriptor of the
            // characteristic is written with the value for the requested state and type.
            characteristic.descriptors?.filter { it.uuid == UUID.fromString("00002902-0000-1000-8000-00805f9b34fb") }?.takeIf { it.isNotEmpty() }?.forEach { descriptor ->
                descriptor.value = when {
                    !state -> BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                    type == "indication" -> BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                    else -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                }
                // Retries until the descriptor write is accepted
                var retry = 0
                // `writeDescriptor` returns false while another GATT operation is pending, so this
                // spins on the calling thread for up to 1,000,000 attempts without delay, and a
                // descriptor that is never accepted is skipped silently.
                while (!gatt.writeDescriptor(descriptor) && retry < 1000000) {
                    retry++
                }
            }
        }
        if (result) {
            callback.onSuccess(SUCCESS.toJson())
        } else {
            // The failure carries no error object, unlike the other failures in this handler.
            callback.onFail()
        }
    }

    /**
     * Answered asynchronously through `rssiCallbacks` in `onReadRemoteRssi`; a false return from
     * `readRemoteRssi` fails at once with SYSTEM_ERROR.
     */
    private fun getRssi(param: JSONObject, callback: ICallback) {
        val deviceId = param.getString("deviceId")
        val gatt = connectedGatts[deviceId]
        if (gatt == null) {
            callback.onFail(NO_CONNECTION.toJson())
            return
        }
        // Kept before the request: the stack may answer onReadRemoteRssi before readRemoteRssi returns.
        rssiCallbacks[deviceId] = callback
        val result = gatt.readRemoteRssi()
        Log.d(TAG, "getBLEDeviceRSSI")
        if (!result) {
            callback.onFail(SYSTEM_ERROR.toJson())
        }
    }

    /**
     * Stops every advertisement started since the last stop and answers with an empty JSON object;
     * `closeAdapter` and `closePeripheralServer` also call it.
     */
    private fun stopAdvertising(callback: ICallback?) {
        val advertiser = bluetoothAdapter.bluetoothLeAdvertiser
        advertiseCallbacks.forEach {
            advertiser.stopAdvertising(it)
        }
        advertiseCallbacks.clear()
        callback?.onSuccess(JSONObject())
        Log.d(TAG, "stopBlePeripheralAdvertising")
    }

    /**
     * Requests "scope.bluetooth", then on API 31 and above the BLUETOOTH_ADVERTISE runtime
     * permission, then starts advertising. The callback is answered later by the
     * AdvertiseCallback; a start failure appends its code, for example "system error,errorCode=1".
     */
    private fun startAdvertising(appId: String, param: JSONObject, callback: ICallback) {

        fun startAdvertisingAction() {
            val advertiser = bluetoothAdapter.bluetoothLeAdvertiser
            // The advertiser is null when the adapter is off or the hardware cannot advertise.
            if (advertiser == null) {
                callback.onFail(SYSTEM_ERROR.toJson())
                return
            }
            // Without advertiseRequest, advertising is connectable and carries no service UUIDs.
            val advertiseRequest = param.optJSONObject("advertiseRequest") ?: JSONObject()
            val settings = AdvertiseSettings.Builder()
                .setConnectable(advertiseRequest.optBoolean("connectable", true))
                .setTxPowerLevel(when (param.optString("powerLevel", "medium")) {
                    "low" -> AdvertiseSettings.ADVERTISE_TX_POWER_LOW
                    "high" -> AdvertiseSettings.ADVERTISE_TX_POWER_HIGH
                    else -> AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM
                })
                .build()
            val dataBuilder = AdvertiseData.Builder()
            advertiseRequest.optJSONArray("serviceUuids")?.let { uuids ->
                for (i in 0 until uuids.length()) {
                    // A malformed UUID throws here and is turned into SYSTEM_ERROR by
                    // `startAdvertisingSafely`, because this code runs inside the scope callback,
                    // outside the try in `dispatch`.
                    dataBuilder.addServiceUuid(ParcelUuid(UUID.fromString(uuids.optString(i).uuidToUpperCase())))
                }
            }
            val advertiseCallback = object : AdvertiseCallback() {
                override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
                    callback.onSuccess(SUCCESS.toJson())
                }

                override fun onStartFailure(errorCode: Int) {
                    callback.onFail(SYSTEM_ERROR.toJson("errorCode=$errorCode"))
                }
            }
            // The callback is recorded before the start request, so a later `stopAdvertising`
            // covers it even while the start result is pending.
            advertiseCallbacks.add(advertiseCallback)
            advertiser.startAdvertising(settings, dataBuilder.build(), advertiseCallback)
        }

        // Exceptions here occur after `dispatch` has returned, so they must be caught locally to
        // answer the callback.
        fun startAdvertisingSafely() {
            try {
                startAdvertisingAction()
            } catch (e: Exception) {
                callback.onFail(SYSTEM_ERROR.toJson())
            }
        }

        val scopeManager = AppletScopeManager(activity, appId)
        val request = ScopeRequest()
        request.addScope("scope.bluetooth")
        // Scope denial on this path fails with SYSTEM_ERROR rather than AUTH_DENY.
        scopeManager.requestScope(host, request) { allowed ->
            if (!allowed) {
                callback.onFail(SYSTEM_ERROR.toJson())
            } else if (Build.VERSION.SDK_INT >= 31) {
                activity.askForPermissions("android.permission.BLUETOOTH_ADVERTISE")
                    .onGranted { startAdvertisingSafely() }
                    .onDenied { callback.onFail(SYSTEM_ERROR.toJson()) }
                    .go()
            } else {
                startAdvertisingSafely()
            }
        }
    }

    /**
     * `checkAdapterAvailable` lets this event through with no checks, so the adapter-enabled check
     * happens here, after the scope is granted.
     */
    private fun createPeripheralServerWithScope(appId: String, event: String, callback: ICallback) {
        runWithBluetoothScope(appId, event, callback) {
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled) {
                createPeripheralServer(callback)
            } else {
                callback.onFail(NOT_AVAILABLE.toJson())
            }
        }
    }

    /**
     * Opens a GATT server under a fresh upper-case UUID. Its callbacks capture that id and look
     * the server up in `gattServers` on every request, so requests reaching a server no longer in
     * the map get no response.
     */
    private fun createPeripheralServer(callback: ICallback) {
        val id = UUID.randomUUID().toString().uuidToUpperCase()
        val gattServer = bluetoothManager.openGattServer(activity, object : BluetoothGattServerCallback() {
            override fun onCharacteristicReadRequest(
                device: BluetoothDevice,
                requestId: Int,
                offset: Int,
                characteristic: BluetoothGattCharacteristic,
            ) {
                // Read requests are answered from the characteristic's stored value with the
                // requested offset, and the event tells the applet which characteristic was read
                // but carries no value.
                gattServers[id]?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, characteristic.value)
                emitEvent("onCharacteristicReadRequest", JSONObject()
                    .put("serverId", id)
                    .put("serviceId", characteristic.service.uuid.toString().uuidToUpperCase())
                    .put("characteristicId", characteristic.uuid.toString().uuidToUpperCase())
                )
            }

            override fun onCharacteristicWriteRequest(
                device: BluetoothDevice,
                requestId: Int,
                characteristic: BluetoothGattCharacteristic,
                preparedWrite: Boolean,
                responseNeeded: Boolean,
                offset: Int,
                value: ByteArray,
            ) {
                // When the central asks for a response, the written bytes are echoed back; the
                // callback does not store them on the characteristic, and they reach the applet
                // Base64-encoded in the event.
                if (responseNeeded) {
                    gattServers[id]?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
                }
                emitEvent("onCharacteristicWriteRequest", JSONObject()
                    .put("serverId", id)
                    .put("serviceId", characteristic.service.uuid.toString().uuidToUpperCase())
                    .put("characteristicId", characteristic.uuid.toString().uuidToUpperCase())
                    .put("value", Base64.encodeToString(value, Base64.NO_WRAP))
                )
            }

            // Reports each remote central's connect or disconnect together with the serverId it
            // reached.
            override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
                emitEvent("onBLEPeripheralConnectionStateChanged", JSONObject()
                    .put("deviceId", device.address)
                    .put("serverId", id)
                    .put("connected", newState == BluetoothProfile.STATE_CONNECTED)
                )
            }
        })
        // Registration in the map is what lets the callbacks above and the other peripheral calls
        // find this server.
        gattServers[id] = gattServer
        Log.d(TAG, "createBlePeripheralServer:$id")
        callback.onSuccess(JSONObject().put("serverId", id))
    }

    /**
     * Closes and forgets the server and then calls `stopAdvertising`, which stops all advertising
     * and answers the callback with an empty object.
     */
    private fun closePeripheralServer(param: JSONObject, callback: ICallback) {
        val id = param.optString("serverId").uuidToUpperCase()
        val gattServer = gattServers[id]
        if (gattServer == null) {
            callback.onFail(NO_SERVICE.toJson())
            return
        }
        gattServer.close()
        gattServers.remove(id)
        stopAdvertising(callback)
        Log.d(TAG, "closeBlePeripheralServer:$id")
    }

    /**
     * Unknown serverId and unknown serviceId both fail with NO_SERVICE.
     */
    private fun removeService(param: JSONObject, callback: ICallback) {
        val serverId = param.optString("serverId").uuidToUpperCase()
        val gattServer = gattServers[serverId]
        if (gattServer == null) {
            callback.onFail(NO_SERVICE.toJson())
            return
        }
        val serviceId = param.getString("serviceId").uuidToUpperCase()
        val service = gattServer.getService(UUID.fromString(serviceId)) ?: run {
            callback.onFail(NO_SERVICE.toJson())
            return
        }
        gattServer.removeService(service)
        Log.d(TAG, "removeBlePeripheralService:$serverId,$serviceId")
        callback.onSuccess(SUCCESS.toJson())
    }

    /**
     * Builds a primary service from the applet's JSON, parsed by Gson into BluetoothService, and
     * adds it to the server named by serverId. Absent property or permission objects contribute no
     * flags.
     */
    private fun addPeripheralService(param: JSONObject, callback: ICallback) {
        // Returns the flag when the option is set
        fun Boolean?.bit(flag: Int) = if (this == true) flag else 0

        val serverId = param.optString("serverId").uuidToUpperCase()
        val gattServer = gattServers[serverId]
        if (gattServer == null) {
            callback.onFail(NO_SERVICE.toJson())
            return
        }
        val serviceJson = param.optJSONObject("service")
        if (serviceJson == null) {
            callback.onFail(INVALID_DATA.toJson())
            return
        }
        // Gson maps the JSON fields onto BluetoothService; a malformed uuid then throws in
        // UUID.fromString, and `dispatch` turns that into INVALID_DATA.
        val service = gson.fromJson<BluetoothService>(serviceJson.toString(), BluetoothService::class.java)
        val gattService = BluetoothGattService(UUID.fromString(service.uuid.uuidToUpperCase()), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            service.characteristics.forEach {
                // Flags are OR-ed together, so {read:true, notify:true} gives PROPERTY_READ |
                // PROPERTY_NOTIFY = 0x02 | 0x10 = 0x12.
                val properties =
                    it.properties?.indicate.bit(BluetoothGattCharacteristic.PROPERTY_INDICATE) or
                            it.properties?.notify.bit(BluetoothGattCharacteristic.PROPERTY_NOTIFY) or
                            it.properties?.read.bit(BluetoothGattCharacteristic.PROPERTY_READ) or
                            it.properties?.write.bit(BluetoothGattCharacteristic.PROPERTY_WRITE) or
                            it.properties?.writeNoResponse.bit(BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)
                val permissions =
                    it.permission?.readable.bit(BluetoothGattCharacteristic.PERMISSION_READ) or
                            it.permission?.writeable.bit(BluetoothGattCharacteristic.PERMISSION_WRITE) or
                            it.permission?.readEncryptionRequired.bit(BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED) or
                            it.permission?.writeEncryptionRequired.bit(BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED)
                val characteristic = BluetoothGattCharacteristic(UUID.fromString(it.uuid.uuidToUpperCase()), properties, permissions)
                if (it.value != null) {
                    // Initial values arrive Base64-encoded; DEFAULT decoding accepts line breaks
                    // in the input.
                    characteristic.value = Base64.decode(it.value, Base64.DEFAULT)
                }
                it.descriptors?.forEach {
                    // Descriptor permissions are built the same way, from read and write only.
                    val descriptor = BluetoothGattDescriptor(
                        UUID.fromString(it.uuid.uuidToUpperCase()),
                        it.permission?.read.bit(BluetoothGattDescriptor.PERMISSION_READ) or
                                it.permission?.write.bit(BluetoothGattDescriptor.PERMISSION_WRITE)
                    )
                    Log.d(TAG, "addBLEPeripheralService it.value:${it.value}")
                    if (it.value != null) {
                        Log.d(TAG, "addBLEPeripheralService it.value.decode:${Base64.decode(it.value, Base64.DEFAULT)}")
                        descriptor.value = Base64.decode(it.value, Base64.DEFAULT)
                    }
                    characteristic.addDescriptor(descriptor)
                }
                addCharacteristic(characteristic)
            }
        }
        // The service is fully built, with characteristics and descriptors attached, before it is
        // handed to the server.
        gattServer.addService(gattService)
        Log.d(TAG, "addBlePeripheralService:$serverId,$serviceJson")
        callback.onSuccess(SUCCESS.toJson())
    }

    /**
     * Updates a characteristic's value on a local server, creating a characteristic with no
     * properties or permissions if the id is unknown, and with needNotify it pushes the value to
     * every connected central.
     */
    private fun writePeripheralCharacteristic(param: JSONObject, callback: ICallback) {
        val serverId = param.optString("serverId").uuidToUpperCase()
        val gattServer = gattServers[serverId]
        if (gattServer == null) {
            callback.onFail(NO_SERVICE.toJson())
            return
        }
        val serviceId = param.getString("serviceId").uuidToUpperCase()
        val service = gattServer.getService(UUID.fromString(serviceId))
            ?: run {
                callback.onFail(NO_SERVICE.toJson())
                return
            }
        val characteristicId = param.getString("characteristicId").uuidToUpperCase()
        val value = param.getString("value")
        val needNotify = param.optBoolean("needNotify")
        val callbackId = param.optInt("callbackId")
        // The decoded value is set either on the existing characteristic or on the new one before
        // that one is attached to the service.
        val characteristic = service.getCharacteristic(UUID.fromString(characteristicId))?.apply {
            this.value = Base64.decode(value, Base64.DEFAULT)
        } ?: BluetoothGattCharacteristic(UUID.fromString(characteristicId), 0, 0).apply {
            this.value = Base64.decode(value, Base64.DEFAULT)
            service.addCharacteristic(this)
        }
        if (needNotify) {
            // A final argument of true asks each central to confirm receipt (an indication), and
            // the method does not wait for those confirmations.
            // BluetoothGattServer.getConnectedDevices always throws; the manager lists the centrals.
            bluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER)?.forEach { device ->
                gattServer.notifyCharacteristicChanged(device, characteristic, true)
            }
        }
        Log.d(TAG, "writeBLEPeripheralCharacteristicValue:$serverId,$serviceId")
        callback.onSuccess(SUCCESS.toJson())
    }

    /**
     * The range 22 to 512 is checked before the connection, so mtu 20 fails with errMsg
     * "invalid_data,DEFAULT_MIN_MTU=22" even for an unknown device. Success echoes the requested
     * mtu as soon as the request is accepted, not a negotiated value.
     */
    private fun setMtu(param: JSONObject, callback: ICallback) {
        val deviceId = param.getString("deviceId")
        val mtu = param.getInt("mtu")
        val gatt = connectedGatts[deviceId]
        if (mtu < 22) {
            callback.onFail(
                INVALID_DATA.toJson(
                    "DEFAULT_MIN_MTU=22"
                )
            )
            return
        }

        if (mtu > 512) {
            callback.onFail(
                INVALID_DATA.toJson(
                    "DEFAULT_MAX_MTU=512"
                )
            )
            return
        }

        if (gatt == null) {
            callback.onFail(NO_CONNECTION.toJson())
            return
        }

        if (gatt.requestMtu(mtu)) {
            Log.d(TAG, "setBLEMTU $deviceId success")
            callback.onSuccess(JSONObject().put("mtu", mtu))
        } else {
            Log.e(TAG, "setBLEMTU $deviceId fail")
            callback.onFail(SYSTEM_ERROR.toJson())
        }
    }

    /**
     * The scanner is null while the adapter is off, hence the safe call. The discovered set is
     * cleared so a new scan reports every device again, while `deviceMap` keeps its entries.
     */
    private fun stopScan(callback: ICallback?) {
        Log.d(TAG, "stop scan")
        bluetoothAdapter.bluetoothLeScanner?.stopScan(scanCallback)
        discoveredAddresses.clear()
        discovering = false
        // Reports available as true unconditionally; the dedup in `onAdapterStateChanged`
        // suppresses the event if nothing changed.
        onAdapterStateChanged(true, discovering)
        callback?.onSuccess(JSONObject())
    }

    /**
     * Requests "scope.bluetooth", then on API 31 and above the BLUETOOTH_SCAN runtime permission,
     * then starts the LE scan with the shared `scanCallback`.
     */
    private fun startScan(appId: String, param: JSONObject, callback: ICallback) {
        fun startScanAction() {
            // Optional service UUIDs; when absent, the filter list stays null and every advertiser
            // is reported.
            val uuids = param.optJSONArray("services")
                ?.run { (0 until length()).map { optString(it) } }
            allowDuplicates = param.optBoolean("allowDuplicatesKey", false)
            // Becomes the report delay in milliseconds: 0 delivers each result through
            // `onScanResult`, and a positive value batches results into `onBatchScanResults`.
            val interval = param.optLong("interval", 0L)
            val powerLevel = param.optString("powerLevel", "medium")
            Log.d(TAG, "start scan")
            bluetoothAdapter.bluetoothLeScanner?.apply {
                // A malformed UUID fails with INVALID_DATA, and the `return` leaves
                // `startScanAction` itself, so no scan starts and `discovering` stays unchanged.
                val filters = uuids?.run {
                    map {
                        try {
                            ScanFilter.Builder().setServiceUuid(ParcelUuid(UUID.fromString(it.uuidToUpperCase()))).build()
                        } catch (e: Exception) {
                            callback.onFail(INVALID_DATA.toJson())
                            return
                        }
                    }
                }
                // "high" selects low latency, "low" selects low power, and "medium" or anything
                // else selects balanced.
                startScan(filters, ScanSettings.Builder().setScanMode(when (powerLevel) {
                    "high" -> ScanSettings.SCAN_MODE_LOW_LATENCY
                    "medium" -> ScanSettings.SCAN_MODE_BALANCED
                    "low" -> ScanSettings.SCAN_MODE_LOW_POWER
                    else -> ScanSettings.SCAN_MODE_BALANCED
                }).setReportDelay(interval).build(), scanCallback)
            }
            // The flag and state event follow the start request; scan failures surface only
            // through `onScanFailed`.
            discovering = true
            onAdapterStateChanged(true, discovering)
            callback.onSuccess(SUCCESS.toJson())
        }

        val scopeManager = AppletScopeManager(activity, appId)
        val request = ScopeRequest()
        request.addScope("scope.bluetooth")
        scopeManager.requestScope(host, request) { allowed ->
            if (!allowed) {
                callback.onFail(SYSTEM_ERROR.toJson())
            } else if (Build.VERSION.SDK_INT >= 31) {
                activity.askForPermissions("android.permission.BLUETOOTH_SCAN")
                    .onGranted { startScanAction() }
                    .onDenied { callback.onFail(SYSTEM_ERROR.toJson()) }
                    .go()
            } else {
                startScanAction()
            }
        }
    }

    /**
     * The LE scan needs location permission first. A user denial reports LOCATION_UNAVAILABLE and
     * an applet-level disallow reports AUTH_DENY; the scope and API 31 checks follow in
     * `startScan`.
     */
    private fun startScanWithPermission(appId: String, param: JSONObject, callback: ICallback) {
        if (context.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            startScan(appId, param, callback)
            return
        }
        activity.askForPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .onGranted { startScan(appId, param, callback) }
            .onDenied { callback.onFail(LOCATION_UNAVAILABLE.toJson()) }
            .onDisallowByApplet { callback.onFail(AUTH_DENY.toJson()) }
            .go()
    }

    /**
     * `runWithBluetoothScope` sets `adapterOpened` because the event is openBluetoothAdapter. On
     * the replay from `onAdapterStateChanged` the callback is null, so the open only sets the
     * flag.
     */
    private fun openAdapterInternal(appId: String, event: String, callback: ICallback?) {
        Log.d(TAG, "openBluetoothAdapter")
        runWithBluetoothScope(appId, event, callback) {
            callback?.onSuccess(SUCCESS.toJson())
        }
    }

    /**
     * Gates nearly every API in `checkAdapterAvailable`. It becomes true only after a granted open
     * and false again in `closeAdapter`.
     */
    private var adapterOpened = false

    /**
     * Reads the live adapter state instead of the cached event values.
     */
    private fun getAdapterState(callback: ICallback) {
        val available = bluetoothAdapter.state == BluetoothAdapter.STATE_ON
        val result = JSONObject()
            .put("discovering", discovering)
            .put("available", available)
        Log.d(TAG, "getBluetoothAdapterState:$result")
        callback.onSuccess(result)
    }

    /**
     * Null at start, so the first state report always passes the dedup check.
     */
    private var lastAvailable: Boolean? = null

    private var lastDiscovering: Boolean? = null

    /**
     * Repeated identical states are ignored: two calls with (true, false) emit once. When the
     * adapter turns available, a pending open is replayed and cleared. The event reaches the
     * applet only while the adapter is marked opened.
     */
    fun onAdapterStateChanged(available: Boolean, discovering: Boolean) {
        if (lastAvailable == available && lastDiscovering == discovering) {
            return
        }
        if (available) {
            pendingOpenAdapter?.apply { openAdapterInternal(first, "openBluetoothAdapter", null) }
            pendingOpenAdapter = null
        }
        if (adapterOpened) {
            emitEvent("onBluetoothAdapterStateChange", JSONObject()
                .put("available", available)
                .put("discovering", discovering)
            )
        }
        lastAvailable = available
        lastDiscovering = discovering
    }

    /**
     * With a services array, a connected client is kept if any requested UUID appears among its
     * discovered services, compared in upper case. An absent array keeps all clients, while an
     * empty array keeps none.
     */
    private fun getConnectedDevices(param: JSONObject, callback: ICallback) {
        val services = param.optJSONArray("services")
            ?.run { (0 until length()).map { this.optString(it) } }
        val devices = connectedGatts.values.toList()
            .filter { gatt ->
                services == null || services.any { uuid ->
                    gatt.services?.map { it.uuid.toString().uuidToUpperCase() }?.contains(uuid.uuidToUpperCase()) == true
                }
            }
        Log.d(TAG, "getConnectedBluetoothDevices ${devices.map { it.device }}")
        callback.onSuccess(JSONObject().put("devices", JSONArray().also { array ->
            devices.forEach { gatt ->
                array.put(JSONObject()
                    .put("name", if (gatt.device.name.isNullOrEmpty()) {
                        "unknown device"
                    } else {
                        gatt.device.name
                    })
                    .put("deviceId", gatt.device.address))
            }
        }))
    }

    /**
     * Returns every device found since the adapter was opened, not just those from the current
     * scan.
     */
    private fun getBluetoothDevices(callback: ICallback) {
        callback.onSuccess(JSONObject().put("devices", JSONArray(gson.toJson(deviceMap.values))).also {
            Log.d(TAG, "getBluetoothDevices:$it")
        })
    }

    /**
     * The PIN arrives Base64-encoded and is set before `createBond` starts pairing. Success is
     * reported once the bond request is issued, and the bonding result is not reported, because
     * the bond-state receiver ignores it.
     */
    private fun makePair(param: JSONObject, callback: ICallback) {
        val deviceId = param.optString("deviceId")
        val pinCode = param.optString("pin")
        val timeout = param.optLong("timeout", 20000L)
        val device = getRemoteDevice(deviceId, callback) ?: return
        device.setPin(Base64.decode(pinCode, Base64.DEFAULT))
        device.createBond()
        callback.onSuccess(SUCCESS.toJson())
    }

    /**
     * Lists only services already discovered on the connection, so a call made before service
     * discovery finishes returns an empty array.
     */
    private fun getServices(param: JSONObject, callback: ICallback) {
        val deviceId = param.getString("deviceId")
        val gatt = connectedGatts[deviceId] ?: run {
            callback.onFail(NO_CONNECTION.toJson())
            return
        }
        val services = gatt.services.map { service ->
            JSONObject()
                .put("uuid", service.uuid.toString().uuidToUpperCase())
                .put("isPrimary", service.type == BluetoothGattService.SERVICE_TYPE_PRIMARY)
        }
        Log.d(TAG, "getBLEDeviceServices:$services")
        callback.onSuccess(JSONObject().put("services", JSONArray().also { services.forEach { s -> it.put(s) } }))
    }

    /**
     * `delay` counts attempts. When the stack refuses a read, the first retry waits in `readQueue`
     * until the next `onCharacteristicRead` posts it; later attempts are also posted 200 ms apart.
     * A refusal at delay 4 (the fifth attempt) fails with OPERATE_TIME_OUT. Each attempt repeats
     * all validation from the saved param.
     */
    private fun readCharacteristic(param: JSONObject, callback: ICallback, delay: Int = 0) {
        Log.d(TAG, "readBLECharacteristicValue param:$param")
        val deviceId = param.optString("deviceId")
        // An empty deviceId, serviceId or characteristicId fails with INVALID_PARAM before any
        // UUID parsing.
        if (deviceId.isEmpty()) {
            callback.onFail(INVALID_PARAM.toJson())
            return
        }
        Log.d(TAG, "readBLECharacteristicValue bluetoothGatts:[${connectedGatts.keys.joinToString()}" + "] deviceId:" + deviceId)
        val gatt = connectedGatts[deviceId] ?: run {
            callback.onFail(NO_CONNECTION.toJson())
            return
        }
        val serviceId = param.optString("serviceId").uuidToUpperCase()
        if (serviceId.isEmpty()) {
            callback.onFail(INVALID_PARAM.toJson())
            return
        }
        val characteristicId = param.optString("characteristicId").uuidToUpperCase()
        if (characteristicId.isEmpty()) {
            callback.onFail(INVALID_PARAM.toJson())
            return
        }
        val service = gatt.getService(UUID.fromString(serviceId)) ?: run {
            callback.onFail(NO_SERVICE.toJson())
            return
        }
        val characteristic = service.getCharacteristic(UUID.fromString(characteristicId)) ?: run {
            callback.onFail(NO_CHARACTERISTIC.toJson())
            return
        }
        if (!characteristic.isReadable) {
            callback.onFail(PROPERTY_NOT_SUPPORT.toJson())
            return
        }
        // When the read is accepted, the reply waits for `onCharacteristicRead`, which sends
        // success and delivers the value as an onBLECharacteristicValueChange event.
        val result = gatt.readCharacteristic(characteristic)
        if (result) {
            readCallback = callback
        } else {
            val task = Runnable {
                readCharacteristic(param, callback, delay + 1)
                readRetryTask = null
            }
            if (delay == 0) {
                readQueue.add(task)
            } else {
                if (delay > 3) {
                    callback.onFail(OPERATE_TIME_OUT.toJson())
                    return
                }
                readRetryTask = task
                handler.postDelayed(task, 200)
            }
        }
    }

    /**
     * Follows the same retry scheme as `readCharacteristic`, with `writeQueue`, `writeCallback`
     * and `onCharacteristicWrite`, and also gives up with OPERATE_TIME_OUT when refused at delay
     * 4.
     */
    private fun writeCharacteristic(param: JSONObject, callback: ICallback, delay: Int = 0) {
        Log.d(TAG, "writeBLECharacteristicValue param:$param")
        val deviceId = param.getString("deviceId")
        val gatt = connectedGatts[deviceId] ?: run {
            callback.onFail(NO_CONNECTION.toJson())
            return
        }
        val serviceId = param.getString("serviceId").uuidToUpperCase()
        val characteristicId = param.getString("characteristicId").uuidToUpperCase()
        val writeType = param.optString("writeType")
        val value = param.getString("value")
        val service = gatt.getService(UUID.fromString(serviceId)) ?: run {
            callback.onFail(NO_SERVICE.toJson())
            return
        }
        val characteristic = service.getCharacteristic(UUID.fromString(characteristicId)) ?: run {
            callback.onFail(NO_CHARACTERISTIC.toJson())
            return
        }
        // An empty writeType keeps whatever write type the characteristic already has, and because
        // the setting is stored on the shared object it carries over to later writes.
        // "writeNoResponse" selects NO_RESPONSE and any other non-empty value selects DEFAULT.
        if (!TextUtils.isEmpty(writeType)) {
            characteristic.writeType = if (writeType == "writeNoResponse") {
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            } else {
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            }
        }
        // Because && binds tighter than ||, this fails when writeNoResponse is requested without
        // `canWrite`, when write is requested without `canWriteDefault`, or whenever
        // `checkWriteProperty` is false.
        if (writeType == "writeNoResponse" && !characteristic.canWrite || writeType == "write" && !characteristic.canWriteDefault || !characteristic.checkWriteProperty()) {
            callback.onFail(PROPERTY_NOT_SUPPORT.toJson())
            return
        }
        // The value arrives Base64-encoded and is stored on the characteristic before it is
        // written.
        characteristic.value = Base64.decode(value, Base64.DEFAULT)
        val result = gatt.writeCharacteristic(characteristic)
        if (result) {
            writeCallback = callback
        } else {
            val task = Runnable {
                writeCharacteristic(param, callback, delay + 1)
                writeRetryTask = null
            }
            if (delay == 0) {
                writeQueue.add(task)
            } else {
                if (delay > 3) {
                    callback.onFail(OPERATE_TIME_OUT.toJson())
                    return
                }
                writeRetryTask = task
                handler.postDelayed(task, 200)
            }
        }
    }

    /**
     * Reports each characteristic of a discovered service with the same property helpers that the
     * read and write checks use.
     */
    private fun getCharacteristics(param: JSONObject, callback: ICallback) {
        val deviceId = param.getString("deviceId")
        val gatt = connectedGatts[deviceId] ?: run {
            callback.onFail(NO_CONNECTION.toJson())
            return
        }
        val serviceId = param.getString("serviceId").uuidToUpperCase()
        val service = gatt.getService(UUID.fromString(serviceId)) ?: run {
            callback.onFail(NO_SERVICE.toJson())
            return
        }
        val characteristics = service.characteristics?.map { characteristic ->
            JSONObject()
                .put("uuid", characteristic.uuid.toString().uuidToUpperCase())
                .put("properties", JSONObject().apply {
                    put("read", characteristic.isReadable)
                    put("write", characteristic.checkWriteProperty())
                    put("notify", characteristic.checkNotifyProperty())
                    put("indicate", characteristic.checkIndicateProperty())
                    put("writeNoResponse", characteristic.canWrite)
                    put("writeDefault", characteristic.canWriteDefault)
                })
        }
        Log.d(TAG, "getBLEDeviceCharacteristics $deviceId $characteristics")
        callback.onSuccess(JSONObject().put("characteristics", JSONArray().also { characteristics?.forEach { c -> it.put(c) } }))
    }

    /**
     * The adapter throws IllegalArgumentException for a malformed address such as "" or "abc".
     * That is reported as INVALID_DATA here, and the null return tells the caller the callback has
     * already been answered.
     */
    private fun getRemoteDevice(deviceId: String, callback: ICallback): BluetoothDevice? = try {
        bluetoothAdapter.getRemoteDevice(deviceId)
    } catch (e: Exception) {
        Log.e(TAG, "getDevice", e)
        callback.onFail(INVALID_DATA.toJson())
        null
    }

    /**
     * The timeout is capped at 32000 ms, so 60000 becomes 32000, and 0 or a negative value posts
     * no timeout. The callback is answered by `onServicesDiscovered` on success, by
     * `onConnectionStateChange` on a failing status, or by the timeout task.
     */
    private fun createConnection(param: JSONObject, callback: ICallback) {
        val deviceId = param.optString("deviceId")
        val timeout = param.optLong("timeout", 32000).coerceAtMost(32000)
        val device = getRemoteDevice(deviceId, callback) ?: return
        val gattCallback: BluetoothGattCallback = object : BluetoothGattCallback() {
            // Notifications and indications are forwarded straight from the GATT callback thread
            // as Base64 values.
            override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
                Log.d(TAG, "createBLEConnection onCharacteristicChanged gatt:${gatt.hashCode()}")
                emitEvent("onBLECharacteristicValueChange", JSONObject()
                    .put("deviceId", gatt.device.address)
                    .put("serviceId", characteristic.service.uuid.toString().uuidToUpperCase())
                    .put("characteristicId", characteristic.uuid.toString().uuidToUpperCase())
                    .put("value", Base64.encodeToString(characteristic.value, Base64.NO_WRAP))
                )
            }

            // The reply is posted to the main thread. A successful read answers without the value,
            // which goes out as an onBLECharacteristicValueChange event. The next queued read is
            // then scheduled 200 ms later and kept in `readRetryTask` so `closeAdapter` can cancel
            // it.
            override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                Log.d(TAG, "onCharacteristicRead status:$status")
                handler.post {
                    when (status) {
                        BluetoothGatt.GATT_SUCCESS -> {
                            readCallback?.onSuccess(SUCCESS.toJson())
                            emitEvent("onBLECharacteristicValueChange", JSONObject()
                                .put("deviceId", gatt.device.address)
                                .put("serviceId", characteristic.service.uuid.toString().uuidToUpperCase())
                                .put("characteristicId", characteristic.uuid.toString().uuidToUpperCase())
                                .put("value", Base64.encodeToString(characteristic.value, Base64.NO_WRAP))
                            )
                        }

                        BluetoothGatt.GATT_FAILURE -> {
                            readCallback?.onFail(SYSTEM_ERROR.toJson())
                        }

                        else -> {
                            readCallback?.onFail(SYSTEM_ERROR.toJson())
                        }
                    }
                    readCallback = null
                    if (readQueue.isNotEmpty()) {
                        readRetryTask = readQueue.removeAt(0).apply {
                            handler.postDelayed(this, 200)
                        }
                    }
                }
            }

            // The reply is posted to the main thread the same way, and the next queued write is
            // scheduled 200 ms later into `writeRetryTask`.
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                Log.d(TAG, "onCharacteristicWrite status:$status")
                handler.post {
                    when (status) {
                        BluetoothGatt.GATT_SUCCESS -> {
                            writeCallback?.onSuccess(SUCCESS.toJson())
                        }

                        BluetoothGatt.GATT_FAILURE -> {
                            writeCallback?.onFail(SYSTEM_ERROR.toJson())
                        }

                        else -> {
                            writeCallback?.onFail(SYSTEM_ERROR.toJson())
                        }
                    }
                    writeCallback = null
                    if (writeQueue.isNotEmpty()) {
                        writeRetryTask = writeQueue.removeAt(0).apply {
                            handler.postDelayed(this, 200)
                        }
                    }
                }
            }

            // Every transition emits onBLEConnectionStateChange. The client is listed in
            // `connectedGatts` only for a successful connect and removed on anything else; the key
            // is the deviceId captured by `createConnection`.
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                Log.d(TAG, "onConnectionStateChange deviceId:$deviceId;status:$status;newState:$newState;gatt:${gatt.hashCode()}")
                emitEvent("onBLEConnectionStateChange", JSONObject()
                    .put("deviceId", gatt.device.address)
                    .put("connected", newState == BluetoothProfile.STATE_CONNECTED)
                )
                handler.post {
                    if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                        connectedGatts[deviceId] = gatt
                    } else {
                        connectedGatts.remove(deviceId)
                    }
                }
                // A failing status cancels the timeout and fails the callback on the UI thread:
                // GATT_FAILURE gives 10003 and any other nonzero status gives 11005.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    connectionTimeoutTasks.remove(gatt)?.apply { handler.removeCallbacks(this) }
                    activity.runOnUiThread {
                        when (status) {
                            BluetoothGatt.GATT_FAILURE -> callback.onFail(CONNECTION_FAIL.toJson())
                            else -> callback.onFail(SYSTEM_ERROR_11005.toJson())
                        }
                    }
                } else {
                    // A successful connect cancels the timeout and leaves the reply to
                    // `onServicesDiscovered`. A clean disconnect only emits the event and removes
                    // the client from `connectedGatts`.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        gatt.discoverServices()
                        connectionTimeoutTasks.remove(gatt)?.apply { handler.removeCallbacks(this) }
                    }
                }
            }

            // Answers the caller stored by `getRssi` for this address; the status value is
            // ignored.
            override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
                Log.d(TAG, "createBLEConnection onReadRemoteRssi gatt:${gatt.hashCode()}")
                val rssiCallback = rssiCallbacks[gatt.device.address]
                Log.d(TAG, "onReadRemoteRssi:${gatt.device.address},$rssi")
                rssiCallback?.onSuccess(JSONObject().put("RSSI", rssi))
            }

            // Completes `createConnection` with success on the UI thread for any discovery status.
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                Log.d(TAG, "createBLEConnection onServicesDiscovered gatt:${gatt.hashCode()}")
                Log.d(TAG, "onServicesDiscovered $device $status")
                activity.runOnUiThread { callback.onSuccess(SUCCESS.toJson()) }
            }
        }
        // An earlier client for the same deviceId is disconnected and closed first, so at most one
        // client per device stays in `bluetoothGatts`.
        val oldBluetoothGatt = bluetoothGatts.remove(deviceId)
        Log.d(TAG, "createBLEConnection old bluetoothGatt:${oldBluetoothGatt?.hashCode()}")
        if (oldBluetoothGatt != null) {
            oldBluetoothGatt.disconnect()
            oldBluetoothGatt.close()
        }
        // autoConnect true makes the platform wait until the device is in range, which can take
        // long; that is why the caller's timeout exists. TRANSPORT_LE forces an LE link.
        val bluetoothGatt = device.connectGatt(context, true, gattCallback, BluetoothDevice.TRANSPORT_LE)
        Log.d(TAG, "createBLEConnection new bluetoothGatt:${bluetoothGatt.hashCode()}")
        if (timeout > 0) {
            // On expiry the attempt is disconnected, closed and forgotten, and the caller gets
            // OPERATE_TIME_OUT.
            val task = Runnable {
                bluetoothGatt.disconnect()
                bluetoothGatt.close()
                if (bluetoothGatts[deviceId] == bluetoothGatt) bluetoothGatts.remove(deviceId)
                Log.d(TAG, "createBLEConnection bluetoothGatts.REMOVED!!!")
                connectionTimeoutTasks.remove(bluetoothGatt)
                callback.onFail(OPERATE_TIME_OUT.toJson())
            }
            handler.postDelayed(task, timeout)
            connectionTimeoutTasks[bluetoothGatt] = task
        }
        bluetoothGatts[deviceId] = bluetoothGatt
        Log.d(TAG, "createBLEConnection:$deviceId bluetoothGatts.keys:[${bluetoothGatts.keys.joinToString()}]")
    }

    /**
     * Only connected devices can be closed. The disconnected event is emitted here because a
     * closed client no longer delivers connection callbacks.
     */
    private fun closeConnection(param: JSONObject, callback: ICallback) {
        val deviceId = param.getString("deviceId")
        Log.d(TAG, "closeBLEConnection:$deviceId , start")
        val gatt = connectedGatts[deviceId] ?: run {
            callback.onFail(NO_CONNECTION.toJson())
            return
        }
        gatt.disconnect()
        gatt.close()
        emitEvent("onBLEConnectionStateChange", JSONObject()
            .put("deviceId", deviceId)
            .put("connected", false)
        )
        bluetoothGatts.remove(deviceId)
        connectedGatts.remove(deviceId)
        Log.d(TAG, "closeBLEConnection bluetoothGatts.REMOVED!!!")
        Log.d(TAG, "closeBLEConnection:$deviceId , end")
        callback.onSuccess(SUCCESS.toJson())
    }

    /**
     * Called before every dispatch; returning false means the callback has already been answered.
     * Opening with the adapter off still requests the scope, records `pendingOpenAdapter`, and
     * fails with NOT_AVAILABLE. createBLEPeripheralServer skips all checks. Other calls need an
     * opened adapter unless listed in `adapterOnlyApis`. With the adapter off, beacon calls fail
     * 11001, a state query succeeds with both flags false, and anything else fails 10001. Without
     * the scope grant, a scan start fails with SYSTEM_ERROR and other calls succeed with available
     * false without running.
     */
    private fun checkAdapterAvailable(appId: String, event: String, callback: ICallback): Boolean {
        if (event == "openBluetoothAdapter") {
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
                runWithBluetoothScope(appId, event, null) {}
                pendingOpenAdapter = appId to true
                callback.onFail(NOT_AVAILABLE.toJson())
                return false
            }
        } else if (event == "createBLEPeripheralServer") {
            // Returns before the opened, adapter and scope checks;
            // `createPeripheralServerWithScope` performs its own.
            return true
        } else if (!adapterOpened && event !in adapterOnlyApis) {
            callback.onFail(NOT_INIT.toJson())
            return false
        } else if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
            val beaconApis = listOf(
                "startBeaconDiscovery",
                "stopBeaconDiscovery",
                "getBeacons",
            )
            if (event in beaconApis) {
                callback.onFail(BLUETOOTH_UNAVAILABLE.toJson())
            } else if (event == "getBluetoothAdapterState") {
                callback.onSuccess(SUCCESS.toJson()
                    .put("available", false)
                    .put("discovering", false))
            } else {
                callback.onFail(NOT_AVAILABLE.toJson())
            }
            return false
        } else if (!isScopeAllowed(appId)) {
            if (event == "startBluetoothDevicesDiscovery") {
                callback.onFail(SYSTEM_ERROR.toJson())
                return false
            }
            // Reports success carrying available false, and the requested operation does not run.
            callback.onSuccess(SUCCESS.toJson()
                .put("available", false))
            return false
        }
        return true
    }

    /**
     * Checks an already granted scope synchronously without prompting. If the scope bean is not
     * found, the check counts as denied.
     */
    private fun isScopeAllowed(appId: String, onAllowed: (() -> Unit)? = null, onDenied: (() -> Unit)? = null): Boolean {
        val scopeManager = AppletScopeManager(context, appId)
        val bean = AppletScopeBean.getBean("scope.bluetooth")
        val allowed = if (bean != null) scopeManager.isAllowed(bean) else false
        if (allowed) {
            onAllowed?.invoke()
        } else {
            onDenied?.invoke()
        }
        return allowed
    }

    /**
     * Marks the adapter opened only for openBluetoothAdapter and only once the scope is granted;
     * denial answers with AUTH_DENY when there is a callback.
     */
    private fun runWithBluetoothScope(appId: String, event: String, callback: ICallback?, action: () -> Unit) {
        requestBluetoothScope(appId, event, callback) { allowed ->
            if (allowed) {
                if (event == "openBluetoothAdapter") {
                    adapterOpened = true
                }
                action()
            } else {
                callback?.onFail(AUTH_DENY.toJson())
            }
        }
    }

    /**
     * `onResult` may run after `dispatch` has returned, so exceptions thrown inside it are caught
     * here and reported as SYSTEM_ERROR.
     */
    private fun requestBluetoothScope(appId: String, event: String, callback: ICallback?, onResult: (Boolean) -> Unit) {
        val scopeManager = AppletScopeManager(context, appId)
        val request = ScopeRequest()
        request.addScope("scope.bluetooth")
        scopeManager.requestScope(host, request) { allowed ->
            try {
                onResult(allowed)
            } catch (e: Exception) {
                callback?.onFail(SYSTEM_ERROR.toJson())
            }
        }
    }

    /**
     * Scanning, beacon discovery and advertising are stopped with null callbacks, so only the
     * final success reaches the caller. Servers and every client, including unconnected ones, are
     * then closed, and all maps, pending replies and retry tasks are cleared. Afterwards, calls
     * other than those in `adapterOnlyApis` fail with NOT_INIT until the adapter is opened again.
     */
    private fun closeAdapter(callback: ICallback?) {
        stopScan(null)
        stopBeaconDiscovery(null)
        stopAdvertising(null)
        gattServers.forEach { (_, gattServer) ->
            gattServer.close()
        }
        gattServers.clear()
        bluetoothGatts.forEach { (_, bluetoothGatt) ->
            bluetoothGatt.disconnect()
            bluetoothGatt.close()
        }
        bluetoothGatts.clear()
        connectedGatts.clear()
        rssiCallbacks.clear()
        deviceMap.clear()
        readCallback = null
        readQueue.clear()
        readRetryTask?.apply { handler.removeCallbacks(this) }
        writeCallback = null
        writeQueue.clear()
        writeRetryTask?.apply { handler.removeCallbacks(this) }
        adapterOpened = false
        Log.d(TAG, "closeBluetoothAdapter")
        callback?.onSuccess(SUCCESS.toJson())
    }

    /**
     * Sends the event name and the JSON text to the host's JavaScript bridge. Some callers run on
     * Bluetooth callback threads rather than the main thread.
     */
    fun emitEvent(event: String, params: JSONObject) {
        Log.d(TAG, "onEvent:$event,$params")
        host.sendToServiceJSBridge(event, params.toString())
    }

}
