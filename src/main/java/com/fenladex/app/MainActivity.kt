/*
 * Hosts the Compose UI and shares one ApexViewModel that survives configuration changes. The
 * connect callback scans at once when BLE permissions are already held; otherwise it asks for
 * them, and the launcher starts the scan only after a full grant. onStop re-arms the intro only
 * when the activity is truly stopping.
 */
package com.fenladex.app

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.view.WindowCompat
import com.fenladex.app.ui.FenlaDexApp
import com.fenladex.app.ui.theme.ApexTheme

class MainActivity : ComponentActivity() {
    private val viewModel: ApexViewModel by viewModels()
    /**
     * Registered as a field initializer so it exists before the activity starts; any single denial
     * means no scan.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        if (result.values.all { it }) viewModel.ble.startScan()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContent {
            ApexTheme {
                FenlaDexApp(
                    viewModel = viewModel,
                    onConnect = ::connectFenlaDex
                )
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // A rotation keeps the intro dismissed; leaving the app shows it again.
        if (!isChangingConfigurations) {
            viewModel.prepareIntroForNextLaunch()
        }
    }

    private fun connectFenlaDex() {
        if (viewModel.ble.hasPermissions()) {
            viewModel.ble.startScan()
            return
        }
        // Android 12 and later use the dedicated Bluetooth permissions; older versions need fine
        // location to scan.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        permissionLauncher.launch(permissions)
    }
}
