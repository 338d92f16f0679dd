/*
 * Screens can use these fixed pieces of UI directly, because each one is stored as a composable
 * lambda with a receiver. The lambdas with a LazyItemScope receiver fit the content parameter of a
 * lazy list's item call. The lambdas with a RowScope receiver fit row-scoped content slots such as
 * a button's content. None of them hold state or take parameters, so each one renders the same
 * text and icons every time.
 */
package com.fenladex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Memory
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenladex.app.ui.theme.ApexMuted
import com.fenladex.app.ui.theme.ApexRed
import com.fenladex.app.ui.theme.ApexRedBright

// Shared composable content used by the screens in FenlaDexApp.kt.
internal object SharedContent {
    /**
     * This is a val and not a function, so a caller can pass this one lambda instance straight to
     * an item call without wrapping it.
     */
    val topDriversTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("CHAMPIONSHIP SIGNAL", "TOP DRIVERS")
    }

    /**
     * The icon has no content description, so accessibility services announce only the text label.
     */
    val showOnOledLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.Memory, null, Modifier.size(17.dp))
        Spacer(Modifier.width(7.dp))
        Text("SHOW ON OLED")
    }

    /**
     * The box is full width and a fixed 120dp tall, so the list keeps a stable height while the
     * indeterminate spinner sits centred in it.
     */
    val loadingRow: @Composable LazyItemScope.() -> Unit = {
        Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    }

    val garageHeader: @Composable LazyItemScope.() -> Unit = {
        Text("HARDWARE CONTROL", color = ApexRedBright, style = MaterialTheme.typography.labelLarge)
        Text("ESP32 OLED SETTINGS", style = MaterialTheme.typography.headlineLarge)
    }

    val exportStoryLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.Share, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("EXPORT PODIUM STORY")
    }

    val exploreTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("APEX ECOSYSTEM", "EXPLORE MORE")
    }

    val screenSelectorTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("SCREEN SELECTOR", "PUSH A PAGE TO THE OLED")
    }

    val settingsHeader: @Composable LazyItemScope.() -> Unit = {
        Text("SYSTEM CONFIGURATION", color = ApexRedBright, style = MaterialTheme.typography.labelLarge)
        Text("APEX SETTINGS", style = MaterialTheme.typography.headlineLarge)
    }

    /**
     * The fill and the border share the same 18dp rounded shape, so the border follows the
     * background's corners. The padding comes after both in the modifier chain, which insets the
     * text while the tint still reaches the edges.
     */
    val aboutCard: @Composable LazyItemScope.() -> Unit = {
        Column(Modifier
            .fillMaxWidth()
            .background(ApexRed.copy(alpha = 0.12f), RoundedCornerShape(18.dp))
            .border(1.dp, ApexRed.copy(alpha = 0.32f), RoundedCornerShape(18.dp))
            .padding(18.dp)) {
            Text("APEX DASH 1.0", color = ApexRedBright, style = MaterialTheme.typography.labelLarge)
            Spacer(Modifier.height(8.dp))
            Text("A native F1 companion built for the fenladex ESP32 OLED ecosystem.", color = ApexMuted)
        }
    }
}
