/*
 * Lists the four top-level sections, each with its shown label and icon; labels differ from
 * constant names, so HOME reads Dash and DATA reads Standings.
 */
package com.fenladex.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Leaderboard
import androidx.compose.material.icons.rounded.Memory
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.ui.graphics.vector.ImageVector

enum class MainSection(
    val label: String,
    val icon: ImageVector
) {
    HOME("Dash", Icons.Rounded.Home),
    DATA("Standings", Icons.Rounded.Leaderboard),
    GARAGE("Garage", Icons.Rounded.Memory),
    SETTINGS("Settings", Icons.Rounded.Settings)
}
