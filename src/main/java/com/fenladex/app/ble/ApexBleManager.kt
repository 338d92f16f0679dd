package com.fenladex.app.ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The BLE link to the ESP32 OLED dash. The dash is found by its advertised name "FenlaDex".
 * Pages are written to the first characteristic, in any service, that accepts writes.
 */
@SuppressLint("MissingPermission")
class ApexBleManager(private val context: Context) {
    private val _state = MutableStateFlow(ApexBleState())
    val state: StateFlow<ApexBleState> = _state.asStateFlow()
    private val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
    private var scanner: BluetoothLeScanner? = null
    private var gatt: BluetoothGatt? = null
    private var characteristic: BluetoothGattCharacteristic? = null

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Results already queued when the scan stopped are ignored.
            val leScanner = scanner ?: return
            leScanner.stopScan(this)
            scanner = null
            _state.value = ApexBleState(status = "Connecting…", deviceName = DASH_NAME)
            gatt = result.device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                _state.value = _state.value.copy(status = "Discovering…")
                // Without a larger MTU only 20 bytes fit in one write.
                gatt.requestMtu(MTU)
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close()
                this@ApexBleManager.gatt = null
                characteristic = null
                _state.value = ApexBleState(status = "Disconnected")
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            // Discovery follows whether or not the dash accepted the MTU.
            gatt.discoverServices()
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            characteristic = gatt.services.flatMap { it.characteristics }.firstOrNull {
                it.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
            }
            _state.value = _state.value.copy(
                status = if (characteristic != null) "Connected" else "No writable characteristic",
                connected = characteristic != null
            )
        }
    }

    /**
     * The same permissions MainActivity asks for on this SDK level.
     */
    fun hasPermissions(): Boolean {
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        return permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    }

    fun startScan() {
        val leScanner = adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner
        if (leScanner == null) {
            _state.value = ApexBleState(status = "Bluetooth is off or missing")
            return
        }
        // A second press starts over instead of leaving an older scan or connection open.
        disconnect()
        scanner = leScanner
        _state.value = ApexBleState(status = "Scanning…")
        val filter = ScanFilter.Builder().setDeviceName(DASH_NAME).build()
        leScanner.startScan(listOf(filter), ScanSettings.Builder().build(), scanCallback)
    }

    /**
     * Writes the UTF-8 bytes in one write. True only when the write was issued.
     */
    @Suppress("DEPRECATION")
    fun sendPayload(payload: String, packetPage: String): Boolean {
        val gatt = gatt ?: return false
        val target = characteristic ?: return false
        val bytes = payload.toByteArray(Charsets.UTF_8)
        val issued = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeCharacteristic(target, bytes, target.writeType) == BluetoothStatusCodes.SUCCESS
        } else {
            target.value = bytes
            gatt.writeCharacteristic(target)
        }
        if (issued) _state.value = _state.value.copy(lastPage = packetPage)
        return issued
    }

    fun disconnect() {
        scanner?.stopScan(scanCallback)
        scanner = null
        gatt?.close()
        gatt = null
        characteristic = null
        _state.value = ApexBleState()
    }

    private companion object {
        const val DASH_NAME = "FenlaDex"
        // Room for the 175-byte payload and the 3-byte ATT header.
        const val MTU = 185
    }
}
