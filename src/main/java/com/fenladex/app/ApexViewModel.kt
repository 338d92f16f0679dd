/*
 * Holds the dashboard repository and BLE manager for the UI and exposes their state flows, plus
 * settings flows for refresh interval and sound that are seeded from shared preferences and
 * written back on every change. The intro flag lives only in memory. sendPageToDash turns a page
 * id into a short packet name, builds a title, subtitle and label/value rows from the current
 * dashboard snapshot, serialises them as compact JSON and hands the result to the BLE manager.
 * onCleared releases the BLE link and the repository when the view model is destroyed.
 */
package com.fenladex.app

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.fenladex.app.ble.ApexBleManager
import com.fenladex.app.ble.ApexBleState
import com.fenladex.app.data.DashboardState
import com.fenladex.app.data.JolpicaRepository
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class ApexViewModel(application: Application) : AndroidViewModel(application) {
    val repository = JolpicaRepository(application)
    val data: StateFlow<DashboardState> = repository.state
    val ble = ApexBleManager(application)
    val bleState: StateFlow<ApexBleState> = ble.state
    private val settings = application.getSharedPreferences("apex_settings", Context.MODE_PRIVATE)
    /**
     * Defaults to 15 when the key has never been saved; the setter below updates both the flow and
     * storage so they stay in step.
     */
    private val _refreshMinutes = MutableStateFlow(settings.getInt("refresh_minutes", 15))
    val refreshMinutes: StateFlow<Int> = _refreshMinutes.asStateFlow()
    private val _soundEnabled = MutableStateFlow(settings.getBoolean("sound_enabled", true))
    val soundEnabled: StateFlow<Boolean> = _soundEnabled.asStateFlow()
    /**
     * Not persisted, so every new view model starts with the intro showing.
     */
    private val _introPending = MutableStateFlow(true)
    val introPending: StateFlow<Boolean> = _introPending.asStateFlow()

    init {
        // Starts loading as soon as the view model exists, before any screen asks for data.
        repository.refresh()
    }

    fun refresh() {
        repository.refresh()
    }

    fun setRefreshMinutes(minutes: Int) {
        _refreshMinutes.value = minutes
        // apply() writes in the background; the flow is set first so collectors see the new value
        // at once.
        settings.edit().putInt("refresh_minutes", minutes).apply()
    }

    fun setSoundEnabled(enabled: Boolean) {
        _soundEnabled.value = enabled
        settings.edit().putBoolean("sound_enabled", enabled).apply()
    }

    fun finishIntro() {
        _introPending.value = false
    }

    /**
     * Called from MainActivity.onStop when the activity is really leaving, so the intro shows
     * again next launch.
     */
    fun prepareIntroForNextLaunch() {
        _introPending.value = true
    }

    fun sendPageToDash(page: String): Boolean {
        // Ids not listed pass through unchanged, e.g. "settings" is sent as "settings".
        val packetPage = when (page) {
            "latest_winner" -> "winner"
            "historical_winners" -> "history"
            "previous_podium" -> "podium"
            "next_race" -> "next"
            "driver_standings" -> "drivers"
            "constructor_standings" -> "teams"
            "race_calendar" -> "calendar"
            "qualifying_result" -> "qualifying"
            else -> page
        }
        // One snapshot is read, so rows in a single packet all come from the same state.
        val state = data.value
        // List pages keep only their first four entries; "previous_podium" and
        // "historical_winners" reuse the latest-winner content, and an unknown id like "my_page"
        // becomes the row "MY PAGE".
        val (title, subtitle, rows) = when (page) {
            "race_calendar" -> Triple(
                "CALENDAR",
                "CURRENT SEASON",
                state.calendar.take(4).map { "R${it.round} ${it.name}" to it.date }
            )
            "driver_standings" -> Triple(
                "DRIVERS",
                "CURRENT SEASON",
                state.drivers.take(4).map { "P${it.position} ${it.code}" to it.points }
            )
            "constructor_standings" -> Triple(
                "TEAMS",
                "CURRENT SEASON",
                state.constructors.take(4).map { "P${it.position} ${it.name}" to it.points }
            )
            "next_race" -> Triple(
                "NEXT RACE",
                state.nextRace.name,
                listOf(
                    "DATE" to state.nextRace.date,
                    "START UTC" to state.nextRace.timeUtc.take(5),
                    state.nextRace.locality to state.nextRace.country
                )
            )
            "qualifying_result" -> Triple(
                "QUALIFYING",
                "LATEST RESULT",
                state.qualifying.take(4).map { "P${it.position} ${it.code}" to it.time }
            )
            "latest_winner", "previous_podium", "historical_winners" -> Triple(
                "LATEST WINNER",
                state.winner.raceName,
                listOf(
                    state.winner.driver to "#${state.winner.number}",
                    state.winner.team to state.winner.date
                )
            )
            else -> Triple("APEX DASH", "ANDROID APP", listOf(page.replace('_', ' ').uppercase(Locale.ROOT) to ""))
        }
        // Labels are cut to 18 characters and values to 11, e.g. a 25-character race name keeps
        // its first 18.
        val compactRows = rows.map { (left, right) -> left.take(18) to right.take(11) }.toMutableList()
        var payload: String
        // Drop trailing rows until the payload fits the BLE packet size
        do {
            val array = JSONArray()
            compactRows.forEach { (left, right) -> array.put(JSONArray().put(left).put(right)) }
            payload = JSONObject()
                .put("p", packetPage)
                .put("t", title.take(18))
                .put("s", subtitle.take(20))
                .put("r", array)
                .toString()
            // Size is counted in UTF-8 bytes, not characters; once every row is gone the payload
            // is sent regardless of size, which ends the loop.
            if (payload.toByteArray(Charsets.UTF_8).size <= 175 || compactRows.isEmpty()) {
                return ble.sendPayload(payload, packetPage)
            }
            // Removes the last row, so four standings rows shrink to three before the next try.
            compactRows.removeAt(compactRows.lastIndex)
        } while (true)
    }

    override fun onCleared() {
        // Disconnects BLE before closing the repository.
        ble.disconnect()
        repository.close()
        super.onCleared()
    }
}
