/*
 * Defines the fixed set of data pages. Each page pairs a display title and subtitle with a command
 * string and an icon. Declaration order sets each constant's ordinal and its place in entries, so
 * reordering the constants changes any list built from them.
 */
package com.fenladex.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.rounded.Leaderboard
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The seven command strings are all distinct, but the icons are not: WINNER and PODIUMS both use
 * EmojiEvents, so an icon alone cannot identify a page.
 */
enum class DataPage(
    val title: String,
    val subtitle: String,
    val command: String,
    val icon: ImageVector
) {
    NEXT(
        title = "Next Grand Prix",
        subtitle = "Schedule & countdown",
        command = "next_race",
        icon = Icons.Rounded.CalendarMonth
    ),
    DRIVERS(
        title = "Driver standings",
        subtitle = "Championship order",
        command = "driver_standings",
        icon = Icons.Rounded.Person
    ),
    TEAMS(
        title = "Constructor standings",
        subtitle = "Team championship",
        command = "constructor_standings",
        icon = Icons.Rounded.Leaderboard
    ),
    WINNER(
        title = "Latest winner",
        subtitle = "Previous race result",
        command = "latest_winner",
        icon = Icons.Rounded.EmojiEvents
    ),
    PODIUMS(
        title = "Podium history",
        subtitle = "Every race top three",
        command = "previous_podium",
        icon = Icons.Rounded.EmojiEvents
    ),
    CALENDAR(
        title = "Race calendar",
        subtitle = "Full season",
        command = "race_calendar",
        icon = Icons.Rounded.Flag
    ),
    QUALIFYING(
        title = "Qualifying",
        subtitle = "Latest grid result",
        command = "qualifying_result",
        icon = Icons.Rounded.Timer
    )
}
