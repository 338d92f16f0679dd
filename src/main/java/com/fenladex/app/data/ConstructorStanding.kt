/*
 * Holds one constructor's championship row, with every value, including position and points, kept
 * as text.
 */
package com.fenladex.app.data

data class ConstructorStanding(
    val position: String,
    val name: String,
    val nationality: String,
    val points: String,
    val wins: String,
)
