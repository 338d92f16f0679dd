package com.fenladex.app.ble

/**
 * What the Garage screen shows of the link to the dash. The defaults mean "not connected".
 * status holds the current step or the last error; lastPage is the page name last sent.
 */
data class ApexBleState(
    val status: String = "Not connected",
    val deviceName: String? = null,
    val connected: Boolean = false,
    val lastPage: String? = null,
)
