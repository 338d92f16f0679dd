package com.fenladex.app

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** The app as MainActivity starts it, with the Jolpica stand-in's season. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    init { TestHosts.prepare() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun open(label: String) = rule.onNode(hasText(label) and hasClickAction()).performClick()

    private fun shows(text: String) = rule.onAllNodesWithText(text).onFirst().assertExists()

    private fun later() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))

    @Test fun introPlaysFirstThenTheDashShowsTheSeason() {
        assertEquals("android.resource://com.fenladex.app/${R.raw.intro}", shadowOf(TestHosts.introVideo(rule.activity)!!).videoURIString)
        rule.started()
        rule.waitForIdle()
        assertNull(TestHosts.introVideo(rule.activity))
        listOf("Bahrain Grand Prix", "Charles Leclerc", "NOR  Lando Norris", "61 PTS").forEach(::shows)
    }

    @Test fun standingsShowEveryPage() {
        rule.started()
        open("Standings")
        mapOf(
            "Driver standings" to "PIA  Oscar Piastri", "Constructor standings" to "119 PTS", "Latest winner" to "+2.129",
            "Race calendar" to "Saudi Arabian Grand Prix", "Qualifying" to "1:27.690"
        ).forEach { (page, text) -> rule.onNodeWithText(page).performClick(); shows(text) }
        rule.onNodeWithText("Podium history").performClick()
        rule.onAllNodesWithText("EXPORT STORY").assertCountEquals(3)
        shows("P1  PIA  Oscar Piastri · McLaren")
    }

    @Test fun garageAsksForBluetoothThenConnectsToTheDash() {
        rule.started()
        open("Garage")
        shows("Not connected")
        rule.onAllNodesWithText("SEND").onFirst().performClick()
        assertEquals("Not connected to the dash. Connect it in Garage.", ShadowToast.getTextOfLatestToast())
        val adapter = rule.activity.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        rule.onNodeWithText("CONNECT DASH").performClick()
        val request = shadowOf(rule.activity).lastRequestedPermission
        shadowOf(rule.activity.application).grantPermissions(*request.requestedPermissions)
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        shows("Scanning…")
        val dash = adapter.getRemoteDevice("24:0A:C4:00:00:01")
        val advert = ScanRecord.parseFromBytes(byteArrayOf(9, 9) + "FenlaDex".toByteArray())
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(dash, advert, -60, 0))
        val gatt = shadowOf(shadowOf(dash).bluetoothGatts.single())
        gatt.addDiscoverableService(BluetoothGattService(UUID.randomUUID(), 0).apply {
            addCharacteristic(BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
        })
        gatt.notifyConnection(dash.address)
        listOf("Connected", "Device: FenlaDex").forEach(::shows)
    }

    @Test fun refreshesByHandAndOnTheTimer() {
        val data = rule.started().data
        val first = data.value.lastUpdatedMillis
        later()
        rule.onNodeWithText("REFRESH").performClick()
        rule.waitUntil(10_000) { data.value.lastUpdatedMillis > first && !data.value.isLoading }
        val second = data.value.lastUpdatedMillis
        later()
        rule.mainClock.autoAdvance = false
        rule.mainClock.advanceTimeBy(14 * 60_000L)
        assertEquals(second, data.value.lastUpdatedMillis)
        rule.mainClock.advanceTimeBy(60_000L)
        rule.waitUntil(10_000) { data.value.lastUpdatedMillis > second }
    }

    @Test fun settingsAreKeptForTheNextLaunch() {
        rule.started()
        open("Settings")
        rule.onNodeWithText("30 MIN").performClick()
        rule.onNode(isToggleable()).performClick()
        val next = ApexViewModel(rule.activity.application)
        assertEquals(30, next.refreshMinutes.value)
        assertFalse(next.soundEnabled.value)
    }

    @Test fun musicPlaysOnlyAfterTheIntroWithSoundInTheForeground() {
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        listOf(R.raw.bgm_1, R.raw.bgm_2).forEach {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.fenladex.app/$it"), ShadowMediaPlayer.MediaInfo(3_000, 0))
        }
        rule.waitForIdle()
        assertTrue(players.isEmpty())
        rule.started()
        rule.waitForIdle()
        assertEquals(R.raw.bgm_1, players.single().sourceResId)
        later()
        assertEquals(R.raw.bgm_2, players.last().sourceResId)
        assertTrue(players.last().isReallyPlaying)
        open("Settings")
        rule.onNode(isToggleable()).performClick()
        rule.waitForIdle()
        assertFalse(players.last().isReallyPlaying)
        rule.onNode(isToggleable()).performClick()
        rule.waitForIdle()
        assertTrue(players.last().isReallyPlaying)
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertFalse(players.last().isReallyPlaying)
    }
}
