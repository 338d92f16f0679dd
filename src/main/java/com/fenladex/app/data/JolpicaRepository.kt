/*
 * Fetches current-season Formula 1 data from the Jolpica API, parses it into dashboard models and
 * publishes the combined result through a StateFlow. Network and cache work runs on one
 * single-thread executor, so the startup cache load queued in init finishes before any refresh
 * task runs, and refresh tasks run one after another. Each response that parses is stored raw in
 * SharedPreferences under a per-section key, and loadCache rebuilds state from those same keys
 * with the same parsers. A refresh keeps the previous value of any section whose request fails, so
 * a partial outage still shows older data.
 */
package com.fenladex.app.data

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class JolpicaRepository(context: Context) {
    /**
     * Holds the last raw JSON text for each endpoint, keyed by the cacheKey strings that refresh
     * passes to fetch and loadCache reads back.
     */
    private val preferences = context.getSharedPreferences("jolpica_cache", Context.MODE_PRIVATE)
    /**
     * One worker thread runs the cache load and every refresh task in submission order, so no two
     * tasks run at the same time.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val _state = MutableStateFlow(DashboardState())
    val state: StateFlow<DashboardState> = _state.asStateFlow()
    /**
     * The jolpica.base system property, when set, replaces the public endpoint for every request
     * URL built below.
     */
    private val base = System.getProperty("jolpica.base", "https://api.jolpi.ca/ergast/f1")

    init {
        // Because this task is queued first, a refresh called right after construction starts from
        // the cached sections rather than empty ones.
        executor.execute { _state.value = loadCache() }
    }

    fun refresh(onComplete: (() -> Unit)? = null) {
        // Skip only when a refresh is already running after at least one successful update
        if (_state.value.isLoading && _state.value.lastUpdatedMillis > 0) return
        // Runs on the caller's thread before the task is queued, so the loading flag shows at once
        // and any earlier error message is cleared.
        _state.value = _state.value.copy(isLoading = true, error = null)
        executor.execute {
            // Counts endpoints that both answered and parsed, from 0 to 7; it decides isCached,
            // error and lastUpdatedMillis below.
            var successfulRequests = 0
            // Each section starts from the current state, so a failed request leaves that section
            // as it was.
            var next = _state.value.nextRace
            var calendar = _state.value.calendar
            var drivers = _state.value.drivers
            var constructors = _state.value.constructors
            var winner = _state.value.winner
            var podium = _state.value.podium
            var podiumHistory = _state.value.podiumHistory
            var qualifying = _state.value.qualifying

            // An empty race list keeps the previous next race but still counts as a successful
            // request.
            fetch("$base/current/next.json", "next", ::parseRaces)?.let { next = it.firstOrNull() ?: next; successfulRequests++ }
            fetch("$base/current.json", "calendar", ::parseRaces)?.let { calendar = it; successfulRequests++ }
            fetch("$base/current/driverstandings.json?limit=10", "drivers", ::parseDrivers)?.let { drivers = it; successfulRequests++ }
            fetch("$base/current/constructorstandings.json?limit=10", "constructors", ::parseConstructors)?.let { constructors = it; successfulRequests++ }
            // One response supplies both the winner and the podium of the last race.
            fetch("$base/current/last/results.json?limit=3", "winner", ::parseRaceResult)?.let { winner = it.first; podium = it.second; successfulRequests++ }
            // Asks for up to 2000 result rows in one request; parsePodiumHistory sees only what
            // this response holds.
            fetch("$base/current/results.json?limit=2000", "podium_history", ::parsePodiumHistory)?.let { podiumHistory = it; successfulRequests++ }
            fetch("$base/current/last/qualifying.json?limit=5", "qualifying", ::parseQualifying)?.let { qualifying = it; successfulRequests++ }

            // Offline when some of the seven requests failed but there is still data to show
            val hasData = drivers.isNotEmpty() || calendar.isNotEmpty()
            // Built fresh rather than copied, so every field is set here. With 5 of 7 successes
            // and drivers present: isCached true, error null, timestamp now. With 0 successes: the
            // error message is set, the old timestamp is kept, and isCached is true only if old
            // data exists.
            _state.value = DashboardState(
                nextRace = next,
                calendar = calendar,
                drivers = drivers,
                constructors = constructors,
                winner = winner,
                podium = podium,
                podiumHistory = podiumHistory,
                qualifying = qualifying,
                isLoading = false,
                isCached = successfulRequests < 7 && hasData,
                error = if (successfulRequests == 0) "Could not reach Jolpica. Showing the last saved data." else null,
                lastUpdatedMillis = if (successfulRequests > 0) System.currentTimeMillis() else _state.value.lastUpdatedMillis
            )
            // Called on the worker thread, after the new state has been published.
            onComplete?.invoke()
        }
    }

    /** Lets queued tasks finish, then ends the worker thread; called when the ViewModel is cleared. */
    fun close() = executor.shutdown()

    // Returns null on any failure; the raw response is cached only after it parses successfully
    private fun <T> fetch(url: String, cacheKey: String, parser: (JSONObject) -> T): T? = runCatching {
        // Connect timeout is 10 seconds and read timeout 12 seconds, so a stalled endpoint holds
        // the worker thread for a bounded time before its request counts as failed.
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000; readTimeout = 12_000; requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "FenlaDex-Android/1.0")
        }
        try {
            // A non-2xx status returns null without reading the body; the finally block still
            // disconnects.
            if (connection.responseCode !in 200..299) return@runCatching null
            val text = connection.inputStream.bufferedReader().use { it.readText() }
            // The cache is written only after the parser returns, so a parse exception skips the
            // write and runCatching turns it into null; apply saves asynchronously.
            parser(JSONObject(text)).also { preferences.edit().putString(cacheKey, text).apply() }
        } finally { connection.disconnect() }
    }.getOrNull()

    /**
     * Unreadable cached text gives null instead of throwing, so one corrupt entry does not block
     * the rest of the cache load.
     */
    private fun cached(key: String): JSONObject? = preferences.getString(key, null)?.let { runCatching { JSONObject(it) }.getOrNull() }
    private fun <T> parseCached(key: String, parser: (JSONObject) -> T): T? = cached(key)?.let { runCatching { parser(it) }.getOrNull() }
    /**
     * Rebuilds every section from cache; isLoading is true only when neither calendar nor drivers
     * were cached, so the UI shows loading until the first refresh. Error and lastUpdatedMillis
     * keep DashboardState's defaults.
     */
    private fun loadCache(): DashboardState {
        val calendar = parseCached("calendar", ::parseRaces).orEmpty()
        val drivers = parseCached("drivers", ::parseDrivers).orEmpty()
        val constructors = parseCached("constructors", ::parseConstructors).orEmpty()
        val qualifying = parseCached("qualifying", ::parseQualifying).orEmpty()
        val result = parseCached("winner", ::parseRaceResult)
        val winner = result?.first ?: WinnerInfo()
        val podium = result?.second.orEmpty()
        val podiumHistory = parseCached("podium_history", ::parsePodiumHistory).orEmpty()
        // The cached next-race response is a race list; only its first entry is used, else a blank
        // RaceInfo.
        val next = parseCached("next", ::parseRaces)?.firstOrNull() ?: RaceInfo()
        val hasCache = calendar.isNotEmpty() || drivers.isNotEmpty()
        return DashboardState(next, calendar, drivers, constructors, winner, podium, podiumHistory, qualifying, isLoading = !hasCache, isCached = hasCache)
    }

    /**
     * A missing MRData or RaceTable throws JSONException, which the callers' runCatching turns
     * into null; a missing Races array gives an empty list.
     */
    private fun races(root: JSONObject): JSONArray = root.getJSONObject("MRData").getJSONObject("RaceTable").optJSONArray("Races") ?: JSONArray()

    internal fun parseRaces(root: JSONObject): List<RaceInfo> {
        val array = races(root)
        return (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            val circuit = item.optJSONObject("Circuit") ?: JSONObject()
            val location = circuit.optJSONObject("Location") ?: JSONObject()
            // Absent fields get placeholders; a time such as 13:00:00Z becomes 13:00:00.
            RaceInfo(
                round = item.optString("round"),
                name = item.optString("raceName", "Grand Prix"),
                circuit = circuit.optString("circuitName", "—"),
                locality = location.optString("locality", "—"),
                country = location.optString("country", "—"),
                date = item.optString("date"),
                timeUtc = item.optString("time").removeSuffix("Z")
            )
        }
    }

    internal fun parseDrivers(root: JSONObject): List<DriverStanding> {
        // Only the first standings list is read; no lists means an empty result rather than a
        // failure.
        val lists = root.getJSONObject("MRData").getJSONObject("StandingsTable").optJSONArray("StandingsLists") ?: return emptyList()
        if (lists.length() == 0) return emptyList()
        val standings = lists.getJSONObject(0).optJSONArray("DriverStandings") ?: JSONArray()
        return (0 until standings.length()).map { index ->
            val item = standings.getJSONObject(index)
            // getJSONObject throws if an entry lacks Driver, which fails the whole parse.
            val driver = item.getJSONObject("Driver")
            val constructors = item.optJSONArray("Constructors")
            DriverStanding(
                position = item.optString("position"),
                code = driver.optString("code", driver.optString("familyName").take(3).uppercase()),
                name = (driver.optString("givenName") + " " + driver.optString("familyName")).trim(),
                nationality = driver.optString("nationality"),
                team = constructors?.optJSONObject(0)?.optString("name") ?: "—",
                points = item.optString("points"),
                wins = item.optString("wins")
            )
        }
    }

    internal fun parseConstructors(root: JSONObject): List<ConstructorStanding> {
        val lists = root.getJSONObject("MRData").getJSONObject("StandingsTable").optJSONArray("StandingsLists") ?: return emptyList()
        if (lists.length() == 0) return emptyList()
        val standings = lists.getJSONObject(0).optJSONArray("ConstructorStandings") ?: JSONArray()
        return (0 until standings.length()).map { index ->
            val item = standings.getJSONObject(index)
            // A missing Constructor object throws and fails the whole list.
            val constructor = item.getJSONObject("Constructor")
            ConstructorStanding(
                position = item.optString("position"),
                name = constructor.optString("name"),
                nationality = constructor.optString("nationality"),
                points = item.optString("points"),
                wins = item.optString("wins")
            )
        }
    }


    internal fun parseRaceResult(root: JSONObject): Pair<WinnerInfo, List<PodiumFinish>> {
        // Any missing level yields an empty winner and podium instead of an exception, so the
        // request still counts as successful.
        val race = races(root).optJSONObject(0) ?: return WinnerInfo() to emptyList()
        val results = race.optJSONArray("Results") ?: return WinnerInfo() to emptyList()
        val result = results.optJSONObject(0) ?: return WinnerInfo() to emptyList()
        val driver = result.optJSONObject("Driver") ?: JSONObject()
        val team = result.optJSONObject("Constructor") ?: JSONObject()
        val winner = WinnerInfo(
            raceName = race.optString("raceName"),
            driver = (driver.optString("givenName") + " " + driver.optString("familyName")).trim(),
            code = driver.optString("code"),
            team = team.optString("name"),
            date = race.optString("date"),
            number = result.optString("number")
        )
        // Takes up to the first three entries in array order; the index stands in for a missing
        // position.
        val podium = (0 until minOf(3, results.length())).mapNotNull { resultIndex ->
            val entry = results.optJSONObject(resultIndex) ?: return@mapNotNull null
            parsePodiumFinish(entry, resultIndex)
        }
        return winner to podium
    }

    // Newest race first; only races with a complete top-three are kept
    internal fun parsePodiumHistory(root: JSONObject): List<RacePodium> {
        val races = races(root)
        return (races.length() - 1 downTo 0).mapNotNull { index ->
            val race = races.optJSONObject(index) ?: return@mapNotNull null
            val results = race.optJSONArray("Results") ?: return@mapNotNull null
            val podium = (0 until results.length()).mapNotNull { resultIndex ->
                val result = results.optJSONObject(resultIndex) ?: return@mapNotNull null
                // Rows with a non-numeric position are skipped rather than failing the race.
                val position = result.optString("position").toIntOrNull() ?: return@mapNotNull null
                if (position !in 1..3) return@mapNotNull null
                parsePodiumFinish(result, position - 1)
            }.sortedBy { it.position.toIntOrNull() ?: Int.MAX_VALUE }
            // A race with rows only for positions 1 and 2 is dropped here.
            if (podium.size != 3) return@mapNotNull null
            RacePodium(
                round = race.optString("round"),
                raceName = race.optString("raceName", "Grand Prix"),
                date = race.optString("date"),
                finishers = podium
            )
        }
    }

    /**
     * The index is used only to fill in a missing position as index plus one.
     */
    private fun parsePodiumFinish(item: JSONObject, index: Int): PodiumFinish {
        val driver = item.optJSONObject("Driver") ?: JSONObject()
        val team = item.optJSONObject("Constructor") ?: JSONObject()
        return PodiumFinish(
            position = item.optString("position", (index + 1).toString()),
            driver = (driver.optString("givenName") + " " + driver.optString("familyName")).trim(),
            code = driver.optString("code").ifBlank { driver.optString("familyName").take(3).uppercase() },
            team = team.optString("name", "—"),
            time = item.optJSONObject("Time")?.optString("time").orEmpty().ifBlank { item.optString("status", "Classified") },
            points = item.optString("points", "0")
        )
    }

    internal fun parseQualifying(root: JSONObject): List<QualifyingResult> {
        val race = races(root).optJSONObject(0) ?: return emptyList()
        val results = race.optJSONArray("QualifyingResults") ?: return emptyList()
        return (0 until results.length()).map { index ->
            val item = results.getJSONObject(index)
            val driver = item.optJSONObject("Driver") ?: JSONObject()
            val team = item.optJSONObject("Constructor") ?: JSONObject()
            QualifyingResult(
                position = item.optString("position"),
                code = driver.optString("code"),
                driver = (driver.optString("givenName") + " " + driver.optString("familyName")).trim(),
                team = team.optString("name"),
                time = item.optString("Q3").ifBlank { item.optString("Q2").ifBlank { item.optString("Q1") } }
            )
        }
    }
}
