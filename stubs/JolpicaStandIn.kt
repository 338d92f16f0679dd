// A stand-in for Jolpica's web API, used only by the tests and the start; not part of the app.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers JolpicaRepository's seven requests under /ergast/f1 on a free loopback port, each
 * computed from [seasonFile]. Its drivers and teams are defined once; a race's "Results" rows are
 * [code, time or status] in finishing order (points by place from "points"), "QualifyingResults"
 * rows [code, Q1, Q2?, Q3?] in grid order. A race without Results is still to come.
 */
class JolpicaStandIn(seasonFile: File = File("stubs/season.json")) : AutoCloseable {
    private val season = JSONObject(seasonFile.readText())
    private val year = season.getString("season")
    private val points = season.getJSONArray("points")
    private val teams = season.getJSONObject("teams")
    private val drivers = season.getJSONObject("drivers")
    private val races = season.getJSONArray("races").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private val done = races.filter { it.has("Results") }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Starts serving and returns the base URL to set as the `jolpica.base` property. */
    fun start(): String {
        server.createContext("/ergast/f1/") { ex ->
            val limit = ex.requestURI.query?.substringAfter("limit=")?.toIntOrNull() ?: 30
            val body = answer(ex.requestURI.path.removePrefix("/ergast/f1"), limit)?.toString()?.toByteArray()
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        server.start()
        return "http://127.0.0.1:${server.address.port}/ergast/f1"
    }

    override fun close() = server.stop(0)

    /**
     * Paths other than these seven get 404 here, while Jolpica answers many more, such as a given
     * season or round.
     */
    private fun answer(path: String, limit: Int): JSONObject? = when (path) {
        "/current.json" -> raceTable(races, limit)
        "/current/next.json" -> raceTable(races.filter { !it.has("Results") }.take(1), limit)
        "/current/driverstandings.json" -> standings("DriverStandings", limit, { it }) {
            JSONObject().put("Driver", driver(it)).put("Constructors", JSONArray().put(team(teamOf(it))))
        }
        "/current/constructorstandings.json" -> standings("ConstructorStandings", limit, ::teamOf) { JSONObject().put("Constructor", team(it)) }
        "/current/last/results.json" -> raceTable(done.takeLast(1), limit, "Results")
        "/current/results.json" -> raceTable(done, limit, "Results")
        "/current/last/qualifying.json" -> raceTable(races.filter { it.has("QualifyingResults") }.takeLast(1), limit, "QualifyingResults")
        else -> null
    }

    /**
     * MRData here holds only the table, whereas Jolpica's responses also carry fields such as
     * series, url, limit, offset and total.
     */
    private fun mrData(key: String, table: JSONObject) = JSONObject().put("MRData", JSONObject().put(key, table.put("season", year)))

    private fun rows(race: JSONObject, key: String) = race.getJSONArray(key).let { a -> (0 until a.length()).map { a.getJSONArray(it) } }

    private fun teamOf(code: String) = drivers.getJSONObject(code).getString("team")

    private fun team(name: String) = JSONObject().put("name", name).put("nationality", teams[name])

    private fun driver(code: String) = copy(drivers.getJSONObject(code), "givenName", "familyName", "nationality").put("code", code)

    /** Row [index] of [key]: a result with points and Time or status, or a qualifier's times. */
    private fun row(key: String, r: JSONArray, index: Int): JSONObject {
        val code = r.getString(0)
        val row = JSONObject().put("number", drivers.getJSONObject(code)["number"]).put("position", "${index + 1}")
            .put("Driver", driver(code)).put("Constructor", team(teamOf(code)))
        if (key != "Results") return row.apply { (1 until r.length()).forEach { put("Q$it", r[it]) } }
        val text = r.getString(1)
        val timed = text.matches(Regex("[+\\d:.]+"))
        if (timed) row.put("Time", JSONObject().put("time", text))
        return row.put("points", "${points.optInt(index)}").put("status", if (timed) "Finished" else text)
    }

    /** Without a key, the races; with one, at most [limit] rows of it across the races. */
    private fun raceTable(list: List<JSONObject>, limit: Int, key: String? = null): JSONObject {
        var left = limit
        val out = if (key == null) list.take(limit).map(::header) else list.mapNotNull { race ->
            val made = rows(race, key).mapIndexed { i, r -> row(key, r, i) }.take(left).also { left -= it.size }
            if (made.isEmpty()) null else header(race).put(key, JSONArray(made))
        }
        return mrData("RaceTable", JSONObject().put("Races", JSONArray(out)))
    }

    private fun header(race: JSONObject) = copy(race, "round", "raceName", "date", "time", "Circuit").put("season", year)

    private fun copy(from: JSONObject, vararg names: String) = JSONObject().apply { names.forEach { put(it, from[it]) } }

    /** Sums points and counts wins per key of each result's driver; most points first. */
    private fun standings(list: String, limit: Int, keyOf: (String) -> String, entry: (String) -> JSONObject): JSONObject {
        val total = linkedMapOf<String, Int>()
        val wins = mutableMapOf<String, Int>()
        done.forEach { race ->
            rows(race, "Results").forEachIndexed { i, r ->
                val key = keyOf(r.getString(0))
                total.merge(key, points.optInt(i), Int::plus)
                if (i == 0) wins.merge(key, 1, Int::plus)
            }
        }
        val standings = total.entries.sortedByDescending { it.value }.take(limit).mapIndexed { i, (key, sum) ->
            entry(key).put("position", "${i + 1}").put("points", "$sum").put("wins", "${wins[key] ?: 0}")
        }
        return mrData("StandingsTable", JSONObject().put("StandingsLists", JSONArray().put(JSONObject().put(list, JSONArray(standings)))))
    }
}
