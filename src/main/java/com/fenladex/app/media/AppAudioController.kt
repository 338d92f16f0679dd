/*
 * Plays a rotating list of background music tracks, but only while sound is enabled, the app is in
 * the foreground and no intro is playing. Each setter records one flag and then calls
 * syncPlayback. syncPlayback either pauses the current player or creates one on demand and starts
 * it. When a track ends or fails, its player is released, the index advances and playback is
 * resynced, so the tracks play in a loop. After release, the next setter call that allows playback
 * builds a new player.
 */
package com.fenladex.app.media

import android.content.Context
import android.media.MediaPlayer
import com.fenladex.app.R

class AppAudioController(private val context: Context) {
    private var player: MediaPlayer? = null
    private val tracks = intArrayOf(R.raw.bgm_1, R.raw.bgm_2)
    private var trackIndex = 0
    private var soundEnabled = true
    private var foreground = false
    private var introPlaying = true

    fun setSoundEnabled(enabled: Boolean) {
        soundEnabled = enabled
        syncPlayback()
    }

    fun setForeground(value: Boolean) {
        foreground = value
        syncPlayback()
    }

    fun setIntroPlaying(value: Boolean) {
        introPlaying = value
        syncPlayback()
    }

    fun release() {
        player?.release()
        player = null
    }

    private fun syncPlayback() {
        // Playback pauses instead of releasing, so the track resumes from the same position when
        // all three conditions allow it again.
        if (!soundEnabled || !foreground || introPlaying) {
            player?.takeIf { it.isPlaying }?.pause()
            return
        }

        // If MediaPlayer.create returns null, nothing plays and player stays null, so the next
        // sync tries to create the player again.
        val currentPlayer = player ?: createPlayer().also { player = it }
        currentPlayer?.takeIf { !it.isPlaying }?.start()
    }

    private fun createPlayer(): MediaPlayer? {
        val newPlayer = MediaPlayer.create(context, tracks[trackIndex]) ?: return null
        newPlayer.setVolume(0.3f, 0.3f)
        newPlayer.setOnCompletionListener {
            it.release()
            player = null
            // The index wraps around the list: with two tracks, index 1 becomes (1 + 1) % 2 = 0.
            trackIndex = (trackIndex + 1) % tracks.size
            syncPlayback()
        }
        newPlayer.setOnErrorListener { failedPlayer, _, _ ->
            failedPlayer.release()
            player = null
            trackIndex = (trackIndex + 1) % tracks.size
            syncPlayback()
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener and the track is not skipped twice.
            true
        }
        return newPlayer
    }

}
