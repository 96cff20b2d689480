/*
 * Abstracts the video player behind a composable, so implementations can be swapped.
 */
package com.galtetra.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Reproductor de video de la app.
 */
interface Reproductor {
    /**
     * Reports the current position and the total length in milliseconds, and calls alTerminar once
     * playback ends.
     */
    @Composable
    fun Video(
        leccion: VideoLeccion,
        modifier: Modifier,
        alCambiarTiempo: (actualMs: Long, totalMs: Long) -> Unit,
        alTerminar: () -> Unit,
    )
}
