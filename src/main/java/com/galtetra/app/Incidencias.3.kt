package com.galtetra.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.toLocalDateTime

// ============================================================================
// Pestaña Incidencias
// ============================================================================

private fun getIncidencias(state: MutableState<List<Incidencia>>): List<Incidencia> = state.value

private fun getError(state: MutableState<String>): String = state.value

private fun getRecarga(state: MutableState<Int>): Int = state.value

private fun setRecarga(state: MutableState<Int>, v: Int) { state.value = v }

private fun getCorriendo(state: MutableState<Boolean>): Boolean = state.value

private fun setCorriendo(state: MutableState<Boolean>, v: Boolean) { state.value = v }

/** Corre un bloque en una corrutina; si falla, muestra su mensaje. Después fuerza una recarga. */
private fun hacer(
    scope: kotlinx.coroutines.CoroutineScope,
    error: MutableState<String>,
    recarga: MutableState<Int>,
    bloque: suspend () -> Unit,
) {
    // Returns at once; the block runs later in the scope.
    scope.launch {
        runCatching { bloque() }.onFailure { setError(error, it.mensajeDeError()) }
        // The reload counter is bumped after failures too, so the view refreshes whether or not
        // the block succeeded.
        setRecarga(recarga, getRecarga(recarga) + 1)
    }
}

// Fechas <-> millis (millis = medianoche UTC del dia).

private fun millisDe(fecha: LocalDate): Long =
    fecha.atStartOfDayIn(TimeZone.UTC).toEpochMilliseconds()

/**
 * Reads the day in UTC, the same zone millisDe writes with, so dates round-trip exactly. A time
 * past midnight falls back to its day: 86_400_005 gives 1970-01-02.
 */
private fun fechaDeMillis(ms: Long): LocalDate =
    Instant.fromEpochMilliseconds(ms).toLocalDateTime(TimeZone.UTC).date
