package com.galtetra.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate

/*--------------------*
 * Tipos de servicio  *
 *--------------------*/

private fun onTipoSeleccionado(
    tipo:   String,
    tipoT:  MutableState<String>,
    pasoT:  MutableState<Int>,
) {
    tipoT.value = tipo
    // Al elegir reconocimiento sin paso marcado, se pasa al primero
    if (tipo == "reconocimiento" && pasoT.value == 0) {
        pasoT.value = 1
    }
}

/*------------------------------*
 * Pasos del registro de fallo  *
 *------------------------------*/

private fun onPasoChanged(paso: Int, pasoT: MutableState<Int>) {
    pasoT.value = paso
}

/*--------------------------*
 * Botón principal de envío *
 *--------------------------*/

private fun onEnviarClick(
    scope:           CoroutineScope,
    cargandoT:       MutableState<Boolean>,
    errorT:          MutableState<String?>,
    app:             EstadoApp,
    esRegistro:      Boolean,
    puedeEnviar:     Boolean,
    esArranque:      Boolean,
    tipoT:           MutableState<String>,
    fechaRecT:       MutableState<LocalDate>,
    horaRecT:        MutableState<String>,
    motivosT:        MutableState<Set<String>>,
    otroDescT:       MutableState<String>,
    guiaConductorT:  MutableState<String>,
    guiaStarletT:    MutableState<String>,
    timonT:          MutableState<String>,
    obsT:            MutableState<String>,
    onCerrar:        () -> Unit,
) {
    // Loading is set and any earlier error is cleared before the coroutine starts, so the button
    // shows the spinner from this click onward. Both states are handed to hojaIncidenciaEnvio,
    // which is the only code here that can change them again.
    cargandoT.value = true
    errorT.value = null
    // The send runs in the given scope so the click handler returns at once. Cancelling that scope
    // cancels the send.
    scope.launch {
        hojaIncidenciaEnvio(
            app             = app,
            esRegistro      = esRegistro,
            puedeEnviar     = puedeEnviar,
            esArranque      = esArranque,
            tipoT           = tipoT,
            fechaRecT       = fechaRecT,
            horaRecT        = horaRecT,
            motivosT        = motivosT,
            otroDescT       = otroDescT,
            guiaConductorT  = guiaConductorT,
            guiaStarletT    = guiaStarletT,
            timonT          = timonT,
            obsT            = obsT,
            onCerrar        = onCerrar,
            errorT          = errorT,
            cargandoT       = cargandoT,
        )
    }
}

/*------------------------*
 * Contenido del botón    *
 *------------------------*/

@Composable
private fun RowScope.hojaIncidenciaBoton(esRegistro: Boolean, cargandoT: MutableState<Boolean>) {
    // While loading, the spinner takes the place of the label.
    if (cargandoT.value) {
        CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
    } else {
        // A registration shows "Registrar"; any other case is sent as a request.
        Text(
            if (esRegistro) "Registrar" else "Enviar solicitud",
            fontWeight = FontWeight.Bold,
        )
    }
}
