/*
 * Shows the intro video full-screen on black and calls onFinished when the video completes or
 * fails. The VideoView is built once in the AndroidView factory. Its prepared MediaPlayer is kept
 * in Compose state so the LaunchedEffect can apply the current sound setting as volume. When the
 * overlay leaves composition, playback is stopped.
 */
package com.fenladex.app.media

import android.media.MediaPlayer
import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.fenladex.app.R

@Composable
fun IntroVideoOverlay(
    soundEnabled: Boolean,
    onFinished: () -> Unit
) {
    val context = LocalContext.current
    var videoView by remember { mutableStateOf<VideoView?>(null) }
    var mediaPlayer by remember { mutableStateOf<MediaPlayer?>(null) }

    // Runs again when soundEnabled changes or once the player is prepared. Before preparation
    // mediaPlayer is null and the call does nothing.
    LaunchedEffect(soundEnabled, mediaPlayer) {
        mediaPlayer?.setVolume(
            if (soundEnabled) 0.3f else 0.0f,
            if (soundEnabled) 0.3f else 0.0f
        )
    }

    // Keyed on Unit, so the effect is set up once. Its cleanup stops the video when the overlay is
    // removed, for example after onFinished.
    DisposableEffect(Unit) {
        onDispose {
            videoView?.stopPlayback()
            mediaPlayer = null
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        AndroidView(
            factory = { viewContext ->
                VideoView(viewContext).apply {
                    setBackgroundColor(android.graphics.Color.BLACK)
                    // This places the video surface above the window, so Compose content drawn
                    // over it would be hidden.
                    setZOrderOnTop(true)
                    setKeepScreenOn(true)
                    setVideoURI(Uri.parse("android.resource://${context.packageName}/${R.raw.intro}"))
                    setOnPreparedListener { preparedPlayer ->
                        mediaPlayer = preparedPlayer
                        preparedPlayer.isLooping = false
                        // This uses the soundEnabled value captured when the factory ran. Setting
                        // mediaPlayer above also restarts the LaunchedEffect, which then applies
                        // the current value.
                        preparedPlayer.setVolume(
                            if (soundEnabled) 0.3f else 0.0f,
                            if (soundEnabled) 0.3f else 0.0f
                        )
                        start()
                    }
                    setOnCompletionListener { onFinished() }
                    setOnErrorListener { _, _, _ ->
                        onFinished()
                        // Returning true marks the error as handled, so the completion listener
                        // does not also call onFinished.
                        true
                    }
                    // The view is kept so the dispose cleanup can stop its playback.
                    videoView = this
                }
            },
            modifier = Modifier.fillMaxSize()
        )
    }
}
