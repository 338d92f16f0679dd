/*
 * Checks JolpicaRepository against a JolpicaStandIn on loopback. Each test starts the server and
 * publishes its URL in jolpica.base. It then builds repositories on the Robolectric Application
 * and blocks until refresh calls back. One test compares every DashboardState section with what
 * the stub derives from its season file, one reuses what an earlier repository saved, and one
 * feeds hand-written JSON to parsePodiumHistory.
 */
package com.fenladex.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.fenladex.app.data.DashboardState
import com.fenladex.app.data.JolpicaRepository
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.JolpicaStandIn

/**
 * The repository as ApexViewModel builds it, pointed at the stand-in serving stubs/season.json.
 */
@RunWith(RobolectricTestRunner::class)
class JolpicaRepositoryTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own server on a fresh free port.
     */
    private val server = JolpicaStandIn()

    @Before fun startServer() { System.setProperty("jolpica.base", server.start()) }

    /**
     * Clearing the property after closing keeps a later test from being handed this test's dead
     * URL.
     */
    @After fun stopServer() { server.close(); System.clearProperty("jolpica.base") }

    /**
     * Every call builds a fresh repository on the same Application, which is how the offline test
     * sees what an earlier one saved.
     */
    private fun repository() = JolpicaRepository(ApplicationProvider.getApplicationContext<Application>())

    /**
     * Blocks on a latch that refresh's callback releases; with no callback in 30 seconds, await
     * returns false and the assertion fails instead of hanging.
     */
    private fun JolpicaRepository.refreshed(): DashboardState {
        val done = CountDownLatch(1)
        refresh { done.countDown() }
        assertTrue(done.await(30, TimeUnit.SECONDS))
        return state.value
    }

    @Test fun refreshFillsEverySectionFromTheSeason() {
        val s = repository().refreshed()
        assertEquals(listOf("4", "Bahrain Grand Prix", "2026-04-12", "15:00:00"), s.nextRace.run { listOf(round, name, date, timeUtc) })
        assertEquals(listOf("1", "2", "3", "4", "5"), s.calendar.map { it.round })
        assertEquals(listOf("NOR McLaren 61 1", "PIA McLaren 58 1", "LEC Ferrari 52 1", "RUS Mercedes 37 0", "HAM Ferrari 32 0"),
            s.drivers.map { "${it.code} ${it.team} ${it.points} ${it.wins}" })
        // Team totals are their drivers' sums: McLaren 61 + 58 = 119 with two wins, Ferrari 52 +
        // 32 = 84 with one.
        assertEquals(listOf("McLaren 119 2", "Ferrari 84 1", "Mercedes 37 0"), s.constructors.map { "${it.name} ${it.points} ${it.wins}" })
        assertEquals(listOf("Japanese Grand Prix", "Charles Leclerc", "Ferrari", "16"), s.winner.run { listOf(raceName, driver, team, number) })
        assertEquals(listOf("1 LEC 1:22:06.983", "2 NOR +1.423", "3 PIA +2.129"), s.podium.map { "${it.position} ${it.code} ${it.time}" })
        assertEquals(listOf("3 LECNORPIA", "2 PIANORRUS", "1 NORPIALEC"), s.podiumHistory.map { r -> r.round + " " + r.finishers.joinToString("") { it.code } })
        // HAM has no Q3 and RUS only Q1, so their Q2 and Q1 times show
        assertEquals(listOf("1:26.983", "1:27.102", "1:27.240", "1:27.690", "1:28.377"), s.qualifying.map { it.time })
        assertEquals(listOf(false, false, null), listOf(s.isLoading, s.isCached, s.error))
    }

    @Test fun offlineShowsTheSavedDataThenTheError() {
        val online = repository().refreshed()
        server.close()
        val offline = repository()
        val deadline = System.currentTimeMillis() + 10_000
        // Polls until the new repository reports cached data; after 10 seconds it stops and the
        // equality below fails instead.
        while (!offline.state.value.isCached && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val saved = offline.state.value
        // The restored state is expected to match the online one except for the cached flag and a
        // zero lastUpdatedMillis.
        assertEquals(online.copy(isCached = true, lastUpdatedMillis = 0), saved)
        val failed = offline.refreshed()
        assertEquals(saved.copy(error = "Could not reach Jolpica. Showing the last saved data."), failed)
    }

    @Test fun historyLeavesOutAnIncompletePodiumAndShowsStatusWithoutTime() {
        fun result(position: String, time: String) = """{"position":"$position","Driver":{"code":"D$position"},"Time":{"time":"$time"}}"""
        val root = JSONObject("""{"MRData":{"RaceTable":{"Races":[
            {"round":"1","Results":[${result("1", "1:30:00.000")},${result("2", "+1.000")},{"position":"3","status":"+1 Lap"}]},
            {"round":"2","Results":[${result("1", "1:31:00.000")},${result("2", "+2.000")},${result("4", "+3.000")}]}]}}}""")
        // Round 2 lists positions 1, 2 and 4 with no third, so only round 1 is expected, and its
        // third place has a status but no Time.
        val history = repository().parsePodiumHistory(root)
        assertEquals(listOf("1"), history.map { it.round })
        assertEquals("+1 Lap", history[0].finishers[2].time)
    }
}
