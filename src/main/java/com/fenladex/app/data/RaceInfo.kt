/*
 * Holds one race's round, name, circuit, place, date and UTC time; defaults supply placeholder
 * text when no values are passed.
 */
package com.fenladex.app.data

data class RaceInfo(
    val round: String = "",
    val name: String = "Next race unavailable",
    val circuit: String = "—",
    val locality: String = "—",
    val country: String = "—",
    val date: String = "",
    val timeUtc: String = ""
)
