/*
 * Hides a Material 3 bottom sheet, suspending until its hide animation ends.
 */
package com.galtetra.app

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState

@OptIn(ExperimentalMaterial3Api::class)
private suspend fun ocultarHojaFunciones(hoja: SheetState) {
    hoja.hide()
}
