/*
 * Bundles everything the dashboard shows into one immutable snapshot, and every field has a
 * default, so DashboardState() can be built with no arguments.
 */
package com.fenladex.app.data

data class DashboardState(
    val nextRace: RaceInfo = RaceInfo(),
    val calendar: List<RaceInfo> = emptyList(),
    val drivers: List<DriverStanding> = emptyList(),
    val constructors: List<ConstructorStanding> = emptyList(),
    val winner: WinnerInfo = WinnerInfo(),
    val podium: List<PodiumFinish> = emptyList(),
    val podiumHistory: List<RacePodium> = emptyList(),
    val qualifying: List<QualifyingResult> = emptyList(),
    val isLoading: Boolean = true,
    val isCached: Boolean = false,
    val error: String? = null,
    val lastUpdatedMillis: Long = 0L,
)
