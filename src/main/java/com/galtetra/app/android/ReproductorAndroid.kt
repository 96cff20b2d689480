/*
 * Plays a lesson video in Compose through an ExoPlayer shown in a PlayerView. One player is built
 * and prepared for each video URL, with an optional VTT subtitle track marked as the default. A
 * disposable effect reports when playback ends and releases the player, while a coroutine polls
 * playback progress.
 */
package com.galtetra.app.android

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.galtetra.app.Reproductor
import com.galtetra.app.VideoLeccion
import kotlinx.coroutines.delay

class ReproductorAndroid : Reproductor {

    @Composable
    override fun Video(
        video: VideoLeccion,
        modifier: Modifier,
        avance: (posMs: Long, duracionMs: Long) -> Unit,
        termino: () -> Unit,
    ) {
        val context = LocalContext.current
        // These state holders let the long-lived listener and polling loop call the newest lambdas
        // without restarting either effect when the caller passes new ones.
        val avanceActual = rememberUpdatedState(avance)
        val terminoActual = rememberUpdatedState(termino)

        // Only the URL is a key, so a change to subtitulos with the same URL keeps the old player
        // and its subtitle setup.
        val player = remember(video.url) {
            val item = MediaItem.Builder()
                .setUri(video.url)
                .apply {
                    video.subtitulos?.let { vtt ->
                        setSubtitleConfigurations(listOf(
                            MediaItem.SubtitleConfiguration.Builder(Uri.parse(vtt))
                                .setMimeType(MimeTypes.TEXT_VTT)
                                .setLanguage("es")
                                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                                .build(),
                        ))
                    }
                }
                .build()
            ExoPlayer.Builder(context).build().apply {
                setMediaItem(item)
                prepare()
            }
        }

        DisposableEffect(player) {
            val listener = object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    if (state == Player.STATE_ENDED) terminoActual.value()
                }
            }
            player.addListener(listener)
            onDispose {
                player.removeListener(listener)
                // This release is paired with the remember key: when the URL changes or the
                // composable leaves, the old player is released here.
                player.release()
            }
        }

        // Reporta posición y duración cada segundo mientras se reproduce.
        LaunchedEffect(player) {
            // The loop ends only when its coroutine is cancelled, on a new player or on leaving
            // composition; while paused, nothing is reported.
            while (true) {
                delay(1_000)
                if (player.isPlaying) {
                    // Duration is C.TIME_UNSET, a negative value, until it is known, so 0 is
                    // reported instead.
                    avanceActual.value(player.currentPosition, player.duration.coerceAtLeast(0))
                }
            }
        }

        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    this.player = player
                    setShowSubtitleButton(true)
                }
            },
            modifier = modifier,
            // A new URL builds a new player, so the view is pointed at it.
            update = { it.player = player },
        )
    }
}
