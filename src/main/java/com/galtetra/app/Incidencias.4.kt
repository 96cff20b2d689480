package com.galtetra.app

import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.datetime.LocalDate

// Tipos que un colaborador sin gestion puede solicitar por su cuenta.
private val SOLICITABLES = listOf("permiso", "vacaciones", "incapacidad")

/** Hoja para solicitar una incidencia. Gestion puede elegir colaborador. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
@Suppress("UNUSED_VARIABLE")
fun HojaIncidencia(app: EstadoApp, cerrar: () -> Unit) {
    // Without a signed-in user the sheet shows nothing.
    val usuario = app.usuario ?: return
    val gestion = usuario.gestion
    val tipos = if (gestion) TIPOS_INC.keys.toList() else SOLICITABLES
    // With gestion the collaborator starts unselected and must be chosen; otherwise the request is
    // always for the signed-in user.
    val usuarioId = remember { mutableStateOf<Int?>(if (gestion) null else usuario.id) }
    val tipo = remember { mutableStateOf(tipos.first()) }
    val fechaDesde = remember { mutableStateOf(hoy()) }
    val fechaHasta = remember { mutableStateOf<LocalDate?>(null) }
    val motivo = remember { mutableStateOf("") }
    val habilitado = remember { mutableStateOf(true) }
    val indice = remember { mutableStateOf(0) }
    val horaInicio = remember { mutableStateOf("") }
    val horaFin = remember { mutableStateOf("") }
    // Campo cuya fecha se esta eligiendo en el selector de fechas.
    val campoFecha = remember { mutableStateOf<String?>(null) }
    val sheetVisible = remember { mutableStateOf(false) }
    val mensajeError = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Con gestion se carga el equipo si aun no esta disponible.
    LaunchedEffect(Unit) {
        if (gestion && app.equipo == null) {
            // Load failures are swallowed and leave the team null, so the load is tried again the
            // next time the sheet opens.
            app.equipo = runCatching { app.api.colaboradores() }.getOrNull()
        }
    }

    // Permisos are entered as a date range here, the same as absences and vacations.
    val esRango = tipo.value in listOf("vacaciones", "incapacidad", "falta", "permiso")
    // Only late arrivals and early departures take start and end times.
    val enHoras = tipo.value in listOf("retardo", "salida_temprano")

    ModalBottomSheet(
        onDismissRequest = { alDescartarHoja(cerrar, sheetVisible) },
        content = {
            ContenidoHojaIncidencia(gestion, enHoras, scope, app, esRango, cerrar, usuarioId, tipos, tipo, indice, campoFecha, fechaDesde, fechaHasta, motivo, habilitado, horaInicio, horaFin, mensajeError, sheetVisible, this)
        }
    )

    // Selector de fechas (Material 3) para el rango desde/hasta.
    campoFecha.value?.let { campo ->
        val fechaInicial = if (campo == "desde") {
            fechaDesde.value
        } else {
            // Until an end date is chosen, the picker opens on the start date.
            fechaHasta.value ?: fechaDesde.value
        }
        // The selected date is converted to and from epoch milliseconds, the format the Material 3
        // picker uses.
        val estadoFecha = rememberDatePickerState(initialSelectedDateMillis = millisDe(fechaInicial))
        DatePickerDialog(
            onDismissRequest = { campoFecha.value = null },
            confirmButton = {
                TextButton(onClick = {
                    estadoFecha.selectedDateMillis?.let { millis ->
                        if (campo == "desde") fechaDesde.value = fechaDeMillis(millis)
                        else fechaHasta.value = fechaDeMillis(millis)
                    }
                    campoFecha.value = null
                }) { Text("Aceptar") }
            },
            dismissButton = {
                TextButton(onClick = { campoFecha.value = null }) { Text("Cancelar") }
            },
        ) { DatePicker(state = estadoFecha) }
    }
}
