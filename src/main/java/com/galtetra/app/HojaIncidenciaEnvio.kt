package com.galtetra.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.LocalDate

/**
 * Envía la incidencia creada desde la hoja. Si todo sale bien cierra la hoja; en cualquier caso deja de "enviando".
 *
 * Enviar incidencia desde la hoja
 */
internal class HojaIncidenciaEnvio(
    private val estado: EstadoApp,
    private val conRango: Boolean,
    private val conMinutos: Boolean,
    private val gest: Boolean,
    private val tipo: MutableState<String>,
    private val desde: MutableState<LocalDate>,
    private val hasta: MutableState<LocalDate?>,
    private val minutos: MutableState<String>,
    private val nota: MutableState<String>,
    private val persona: MutableState<Int?>,
    private val conGoce: MutableState<Boolean>,
    private val ajuste: MutableState<Int>,
    private val monto: MutableState<String>,
    private val cerrar: () -> Unit,
    private val error: MutableState<String?>,
    private val enviando: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        runCatching {
            estado.api.crearIncidencia(armarIncidencia())
        }.onSuccess {
            cerrar()
        }.onFailure {
            error.value = mensajeDeError(it)
        }
        // Runs after either outcome, so the sheet never stays stuck in the sending state.
        enviando.value = false
    }

    /**
     * Arma la fila nueva (con el monto con signo si se gestiona)
     */
    private fun armarIncidencia(): NuevaIncidencia {
        val isoDesde = desde.value.toString()
        // Null when the type has no range or no end date was chosen.
        val isoHasta = if (conRango) hasta.value?.toString() else null
        // Text that isn't a whole number, such as "1.5" or empty, sends null.
        val minutosNum = if (conMinutos) minutos.value.toIntOrNull() else null
        // A note of only spaces is sent as null rather than an empty string.
        val notaLimpia = nota.value.trim().ifBlank { null }
        // La persona solo se manda al gestionar.
        val receptor =
            if (gest) {
                persona.value
            } else {
                null
            }
        // Al gestionar un tipo solicitable se manda con/sin goce.
        // Los demas casos se mandan sin el campo.
        val conGocePayload =
            if (gest && SOLICITABLES.contains(tipo.value)) {
                conGoce.value
            } else {
                null
            }
        // Ajuste only gives the sign: monto "150" with ajuste -1 sends -150.0; unparsable text
        // counts as 0.0.
        val montoFirmado =
            if (gest && ajuste.value != 0) {
                (monto.value.toDoubleOrNull() ?: 0.0) * ajuste.value
            } else {
                null
            }
        return NuevaIncidencia(
            tipo.value,
            isoDesde,
            isoHasta,
            minutosNum,
            notaLimpia,
            receptor,
            conGocePayload,
            montoFirmado,
        )
    }
}
