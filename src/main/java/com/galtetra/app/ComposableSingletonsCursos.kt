/*
 * Holds fixed composable lambdas giving the text, and in one case an icon, for course-screen
 * controls. Their RowScope receivers restrict three of them to a row scope, such as a Material3
 * button's content slot.
 */
package com.galtetra.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val abrirButtonContent: @Composable RowScope.() -> Unit =
    {
        Text(text = "Abrir")
 }

/**
 * The icon's null description leaves the visible text as the only spoken label, and the icon sits
 * directly against the text with no spacer.
 */
internal val verElVideoButtonContent: @Composable RowScope.() -> Unit =
    {
        Icon(imageVector = Icons.Filled.PlayArrow, contentDescription = null)
        Text(text = "Ver el video")
 }

internal val volverAlCursoButtonContent: @Composable RowScope.() -> Unit =
    {
        Text(text = "Volver al curso")
 }

internal val tuGiroLabel: @Composable () -> Unit =
    {
        Text(text = "Tu giro")
 }
