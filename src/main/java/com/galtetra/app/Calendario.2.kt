package com.galtetra.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Each top-level val holds one lambda instance that every caller shares; screen readers announce
 * contentDescription.
 */
internal val mesAnteriorIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.ChevronLeft, contentDescription = "Mes anterior")
}

internal val mesSiguienteIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.ChevronRight, contentDescription = "Mes siguiente")
}
