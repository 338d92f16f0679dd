/*
 * Holds one driver's standings row, and every field, including position, points and wins, is text.
 */
package com.fenladex.app.data

data class DriverStanding(
    val position: String,
    val code: String,
    val name: String,
    val nationality: String,
    val team: String,
    val points: String,
    val wins: String,
)
