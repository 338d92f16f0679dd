/*
 * Holds one qualifying row as text, pairing the driver and code with team and time.
 */
package com.fenladex.app.data

data class QualifyingResult(
    val position: String,
    val code: String,
    val driver: String,
    val team: String,
    val time: String,
)
