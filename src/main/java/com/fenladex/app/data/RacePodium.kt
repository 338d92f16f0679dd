/*
 * Groups one race's round, name and date with its list of PodiumFinish entries.
 */
package com.fenladex.app.data

data class RacePodium(
    val round: String,
    val raceName: String,
    val date: String,
    val finishers: List<PodiumFinish>
)
