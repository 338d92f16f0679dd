/*
 * Drives ApexViewModel's BLE link with Robolectric's Bluetooth shadows. setUp grants both
 * permissions and enables the adapter before building the ViewModel. findDash hands the scan's one
 * callback a FenlaDex advert, and connectDash adds a service and reports the connection. Tests
 * then wait for the first Jolpica refresh and read back the JSON written to the GATT.
 */
package com.fenladex.app.ble

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import androidx.test.core.app.ApplicationProvider
import com.fenladex.app.ApexViewModel
import com.fenladex.app.TestHosts
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The BLE link through the ViewModel; Robolectric's Bluetooth shadows play the radio and the dash.
 */
@RunWith(RobolectricTestRunner::class)
class ApexBleTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val dash = adapter.getRemoteDevice("24:0A:C4:00:00:01")
    private lateinit var vm: ApexViewModel

    @Before
    fun setUp() {
        // The ViewModel also refreshes from Jolpica, so jolpica.base must point at JolpicaStandIn
        // first.
        TestHosts.prepare()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        // Built last so it starts with the permissions and the enabled adapter already in place.
        vm = ApexViewModel(app)
    }

    /**
     * The advert is one length-prefixed record whose length byte counts the byte after it plus the
     * name: FenlaDex's 8 bytes give 9.
     */
    private fun advert(device: BluetoothDevice, name: String) =
        ScanResult(device, ScanRecord.parseFromBytes(byteArrayOf((name.length + 1).toByte(), 9) + name.toByteArray()), -60, 0)

    /** The dash shows up while scanning; returns its GATT client, not yet connected. */
    private fun findDash(): BluetoothGatt {
        vm.ble.startScan()
        // single() fails unless the scan registered exactly one callback; after the result is
        // delivered by hand, exactly one GATT client on the dash is expected.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
            .onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert(dash, "FenlaDex"))
        return shadowOf(dash).bluetoothGatts.single()
    }

    /** The dash's service has a read-only characteristic before the writable one. */
    private fun connectDash(): BluetoothGatt = findDash().also { gatt ->
        val service = BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_READ, 0))
        service.addCharacteristic(BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).notifyConnection(dash.address)
    }

    private fun awaitData() {
        val end = System.currentTimeMillis() + 10_000
        // Waits for a nonzero lastUpdatedMillis, the sign the tests use that the first refresh has
        // landed; after 10 seconds it gives up silently and later checks fail.
        while (vm.data.value.lastUpdatedMillis == 0L && System.currentTimeMillis() < end) Thread.sleep(50)
    }

    /**
     * Fails if nothing was written, since there are then no bytes to decode.
     */
    private fun sent(gatt: BluetoothGatt) = JSONObject(String(shadowOf(gatt).latestWrittenBytes, Charsets.UTF_8))

    @Test
    fun scansForTheDashConnectsAndShowsADriversPage() {
        val other = adapter.getRemoteDevice("24:0A:C4:00:00:02")
        // A device with another name is already among the scanner's results; no GATT client on it
        // shows no connection was opened to it.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(advert(other, "ESP32"))
        vm.ble.startScan()
        assertEquals("Scanning…", vm.bleState.value.status)
        assertTrue(shadowOf(other).bluetoothGatts.isEmpty())

        val gatt = connectDash()
        // Connecting is expected to stop the scan, leaving no registered callbacks.
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
        assertEquals(ApexBleState("Connected", "FenlaDex", true, null), vm.bleState.value)
        awaitData()
        assertTrue(vm.sendPageToDash("driver_standings"))
        val payload = sent(gatt)
        assertEquals("drivers", payload.getString("p"))
        // Only the top four of the five drivers go out, each as a position-and-code label with its
        // points.
        assertEquals("""[["P1 NOR","61"],["P2 PIA","58"],["P3 LEC","52"],["P4 RUS","37"]]""", payload.getJSONArray("r").toString())
        assertEquals("drivers", vm.bleState.value.lastPage)

        shadowOf(gatt).notifyDisconnection(dash.address)
        // After disconnection the state is expected to be the default one with just the new
        // status, and the GATT client closed.
        assertEquals(ApexBleState(status = "Disconnected"), vm.bleState.value)
        assertTrue(shadowOf(gatt).isClosed)
    }

    @Test
    fun sendingBeforeTheDashIsConnectedWritesNothing() {
        val gatt = findDash()
        assertEquals("Connecting…", vm.bleState.value.status)
        // While still connecting, a send returns false and writes nothing.
        assertFalse(vm.sendPageToDash("driver_standings"))
        assertNull(shadowOf(gatt).latestWrittenBytes)
        assertNull(vm.bleState.value.lastPage)
    }

    @Test
    fun rowsAreDroppedFromTheEndUntilThePayloadFits() {
        val gatt = connectDash()
        awaitData()
        assertTrue(vm.sendPageToDash("race_calendar"))
        // Four races make 202 bytes, so the fourth is dropped.
        assertTrue(shadowOf(gatt).latestWrittenBytes.size <= 175)
        val payload = sent(gatt)
        assertEquals("CALENDAR", payload.getString("t"))
        assertEquals("CURRENT SEASON", payload.getString("s"))
        // Race names are cut to 18 characters: R1, a space and Australian Gran make 2 + 1 + 15.
        val rows = """[["R1 Australian Gran","2026-03-08"],["R2 Chinese Grand P","2026-03-15"],["R3 Japanese Grand ","2026-03-29"]]"""
        assertEquals(rows, payload.getJSONArray("r").toString())
    }

    @Test
    fun permissionsNeedBothScanAndConnect() {
        assertTrue(vm.ble.hasPermissions())
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // Denying only BLUETOOTH_CONNECT is enough to fail the check.
        assertFalse(vm.ble.hasPermissions())
    }

    @Test
    fun bluetoothOffIsShownAndNothingIsScanned() {
        shadowOf(adapter).setEnabled(false)
        vm.ble.startScan()
        assertEquals(ApexBleState(status = "Bluetooth is off or missing"), vm.bleState.value)
        assertTrue(shadowOf(adapter.bluetoothLeScanner).activeScans.isEmpty())
    }
}
