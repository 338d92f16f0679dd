/*
 * Describes one podium place, with all values, including position, time and points, kept as text.
 */
package com.fenladex.app.data

data class PodiumFinish(
    val position: String,
    val driver: String,
    val code: String,
    val team: String,
    val time: String,
    val points: String,
)
