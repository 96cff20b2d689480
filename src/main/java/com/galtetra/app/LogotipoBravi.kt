/*
 * Pairs two Compose Painter images, kept as oscuro and claro.
 */
package com.galtetra.app

import androidx.compose.ui.graphics.painter.Painter

internal class LogotipoBravi(val oscuro: Painter, val claro: Painter)
