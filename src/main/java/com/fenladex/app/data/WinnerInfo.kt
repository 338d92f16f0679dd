/*
 * Holds a race's driver, code, team, number and date; defaults supply placeholder text.
 */
package com.fenladex.app.data

data class WinnerInfo(
    val raceName: String = "Latest result unavailable",
    val driver: String = "—",
    val code: String = "—",
    val team: String = "—",
    val date: String = "",
    val number: String = "—"
)
