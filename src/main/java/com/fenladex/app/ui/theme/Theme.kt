/*
 * Sets up the app's dark Material 3 look. Opaque colour constants feed a private dark scheme, and
 * one font resource backs every custom typography style. ApexTheme applies both and makes the
 * system bars match the dark background. The composable tree must be wrapped in ApexTheme for
 * MaterialTheme lookups to resolve to these values.
 */
package com.fenladex.app.ui.theme

import android.app.Activity
import android.graphics.Color as AndroidColor
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import com.fenladex.app.R

/**
 * Colours are ARGB, and the leading FF makes each one fully opaque.
 */
val ApexRed = Color(0xFFE10600)
val ApexRedBright = Color(0xFFFF4A3D)
val ApexCyan = Color(0xFF00E3FD)
val ApexBlack = Color(0xFF050505)
val ApexPanel = Color(0xFF121214)
val ApexPanelHigh = Color(0xFF1C1C20)
val ApexText = Color(0xFFF8F5F4)
val ApexMuted = Color(0xFFAAA4A2)

/**
 * The same font file is registered under four weights; ExtraBold, used below, has no entry of its
 * own and is matched to one of these.
 */
val ApexFontFamily = FontFamily(
    Font(R.font.top_show, FontWeight.Normal),
    Font(R.font.top_show, FontWeight.Medium),
    Font(R.font.top_show, FontWeight.Bold),
    Font(R.font.top_show, FontWeight.Black)
)

/**
 * Roles not set here keep the darkColorScheme defaults.
 */
private val colors: ColorScheme = darkColorScheme(
    primary = ApexRedBright,
    onPrimary = Color.White,
    secondary = ApexCyan,
    onSecondary = Color.Black,
    background = ApexBlack,
    onBackground = ApexText,
    surface = ApexPanel,
    onSurface = ApexText,
    surfaceVariant = ApexPanelHigh,
    onSurfaceVariant = ApexMuted,
    error = Color(0xFFFF6B63)
)

@Composable
fun ApexTheme(content: @Composable () -> Unit) {
    val view = LocalView.current
    // Edit mode means a preview, where the context is not an Activity and the cast below would
    // fail, so the window changes are skipped.
    if (!view.isInEditMode) {
        val window = (view.context as Activity).window
        window.statusBarColor = AndroidColor.TRANSPARENT
        // The navigation bar matches the background.
        window.navigationBarColor = ApexBlack.toArgb()
        // False keeps the status bar icons light so they stay visible over the dark background.
        WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = false
    }

    val monoType = TextStyle(
        fontFamily = ApexFontFamily
    )

    // Only seven styles are overridden; the other Typography roles keep Material defaults rather
    // than ApexFontFamily.
    MaterialTheme(
        colorScheme = colors,
        typography = Typography(
            displayLarge = monoType.copy(fontSize = 48.sp, letterSpacing = (-1.2).sp, fontWeight = FontWeight.Black, lineHeight = 48.sp),
            headlineLarge = monoType.copy(fontSize = 30.sp, letterSpacing = (-0.5).sp, fontWeight = FontWeight.Black, lineHeight = 32.sp),
            headlineMedium = monoType.copy(fontSize = 23.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 26.sp),
            titleLarge = monoType.copy(fontSize = 18.sp, fontWeight = FontWeight.Bold),
            bodyLarge = monoType.copy(fontSize = 16.sp, fontWeight = FontWeight.Medium),
            bodyMedium = monoType.copy(fontSize = 14.sp, fontWeight = FontWeight.Normal),
            labelLarge = monoType.copy(fontSize = 12.sp, letterSpacing = 1.sp, fontWeight = FontWeight.Bold)
        ),
        content = content
    )
}
