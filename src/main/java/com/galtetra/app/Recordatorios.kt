/*
 * Shows the appointment reminders for one chosen day (today, tomorrow or the day after) and lets
 * the user send each one through its WhatsApp link. PantallaRecordatorios loads the day's list and
 * summary from estado.api. The load runs again whenever the selected day or a reload counter
 * changes. Sending opens the link, asks the server to mark the reminder, then bumps the counter so
 * the list and summary are fetched again. TarjetaRecordatorio draws one reminder and passes its
 * button back to the screen's send routine. RespuestaClienta turns the client's reply into a chip.
 */
package com.galtetra.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn

// Recordar citas: cada recordatorio se abre en WhatsApp para mandarlo a mano y
// después se marca como enviado en la app.

@Composable
fun PantallaRecordatorios(estado: EstadoApp) {
    // Computed once in the device's time zone; the three day chips are offsets of zero, one and
    // two days from this value.
    val hoy = remember { Clock.System.todayIn(TimeZone.currentSystemDefault()) }
    // The screen opens on tomorrow.
    var dia by remember { mutableStateOf(hoy.plus(1, DateTimeUnit.DAY)) }
    var datos by remember { mutableStateOf<RespRecordatorios?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Only a trigger: incrementing it reruns the load below for the same day.
    var recarga by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    val voz = estado.voz
    val uriHandler = LocalUriHandler.current

    // Keyed on both values, so picking another day or bumping recarga cancels any running load and
    // starts a new one; dia.toString() sends the ISO year-month-day text.
    LaunchedEffect(dia, recarga) {
        // A success clears the error; a failure leaves the previous datos in place, so the old
        // list stays visible with the message above it.
        try { datos = estado.api.recordatorios(dia.toString()); error = null }
        catch (e: Throwable) { error = mensajeDeError(e) }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Titulo("Recordar citas", "Mándalos desde tu WhatsApp, uno por uno. ${voz.laCliM} confirma o pide cambio con su liga y la cita se actualiza sola.", volver = { estado.subMas = null })

        Column(
            Modifier.padding(horizontal = Marca.espacioM),
            verticalArrangement = Arrangement.spacedBy(Marca.espacioS),
            horizontalAlignment = Alignment.Start,
        ) {
            // Día
            Row(horizontalArrangement = Arrangement.spacedBy(Marca.espacioS), verticalAlignment = Alignment.CenterVertically) {
                FilterChip(selected = dia == hoy, onClick = { dia = hoy }, label = { Text("Hoy") })
                FilterChip(selected = dia == hoy.plus(1, DateTimeUnit.DAY), onClick = { dia = hoy.plus(1, DateTimeUnit.DAY) }, label = { Text("Mañana") })
                FilterChip(selected = dia == hoy.plus(2, DateTimeUnit.DAY), onClick = { dia = hoy.plus(2, DateTimeUnit.DAY) }, label = { Text(nombreDia(hoy.plus(2, DateTimeUnit.DAY))) })
            }

            val d = datos
            // Until the first load succeeds, only the loading view is shown, with the error if
            // there is one; return@Column leaves just this inner column.
            if (d == null) { Cargando(error); return@Column }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            val r = d.resumen

            // An empty day stops here, so neither the summary nor the send button appears.
            if (d.recordatorios.isEmpty()) {
                Text("No hay citas pendientes ese día.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                return@Column
            }

            // With enviados 3, total 5, confirmadas 2, cambios 1 and sin_telefono 0, this reads "3
            // de 5 enviados · 2 confirmaron · 1 piden cambio"; the phone part is added only when
            // the count is above zero.
            Text(
                "${r.enviados} de ${r.total} enviados · ${r.confirmadas} confirmaron · ${r.cambios} piden cambio" +
                    (if (r.sin_telefono > 0) " · ${r.sin_telefono} sin teléfono" else ""),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
            )

            // Siguiente recordatorio: abre la charla y la marca sola.
            val siguiente = d.recordatorios.firstOrNull { it.whatsapp != null && it.recordatorio_enviado == null }
            // Shared by the big button and every card, so both paths mark the reminder and reload
            // in the same way.
            fun enviar(rec: Recordatorio) {
                // A reminder without a link does nothing.
                val link = rec.whatsapp ?: return
                try { uriHandler.openUri(link) } catch (e: Throwable) { error = "No se pudo abrir WhatsApp en este teléfono."; return }
                // A link that could not be opened marks nothing, so the reminder stays pending.
                // The mark runs after the link is opened, and recarga is bumped even if the mark
                // fails, so the list and the choice of siguiente always come fresh from the
                // server.
                scope.launch {
                    try { estado.api.marcarRecordatorio(rec.id) } catch (_: Throwable) { /* el fallo se ignora; igual se recarga */ }
                    recarga++
                }
            }
            // siguiente is the first reminder, in server order, that has a link and no sent time;
            // when there is none the button is disabled.
            Button(
                onClick = { siguiente?.let(::enviar) },
                enabled = siguiente != null,
                modifier = Modifier.fillMaxWidth().height(52.dp),
            ) {
                Icon(Icons.AutoMirrored.Filled.Send, null, Modifier.size(18.dp)); Spacer(Modifier.width(8.dp))
                // Only the first word of the name is shown, so "Ana María" becomes "Ana"; a
                // missing client leaves the name blank.
                Text(
                    if (siguiente != null) "Enviar el siguiente: ${siguiente.clienta?.nombre?.substringBefore(' ') ?: ""} ${horaDe(siguiente.inicio)}" else "Ya enviaste todos",
                    fontWeight = FontWeight.Bold,
                )
            }

            // Each card gets its own closure over rec, so its button sends that reminder rather
            // than siguiente.
            d.recordatorios.forEach { rec ->
                TarjetaRecordatorio(rec, voz) { enviar(rec) }
            }
            Spacer(Modifier.height(Marca.espacioL))
        }
    }
}

@Composable
fun TarjetaRecordatorio(r: Recordatorio, v: Voz = Voz.general, enviar: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(Marca.espacioM), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(horaDe(r.inicio), fontWeight = FontWeight.ExtraBold, modifier = Modifier.width(56.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    val c = r.clienta
                    // The literal "Clienta privada" is replaced by v.privada; a missing client or
                    // name falls back to v.sinCli.
                    val nom = c?.nombre?.let { if (it == "Clienta privada") v.privada else it } ?: v.sinCli
                    Text(nom, fontWeight = FontWeight.SemiBold)
                    Text(
                        (r.servicio?.nombre ?: "Cita") + " · " + r.colaborador.nombre,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Chips
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // The chip shows the time the reminder was marked sent; its empty onClick makes it
                // display only.
                r.recordatorio_enviado?.let { AssistChip(onClick = {}, label = { Text("Enviado ${horaDe(it)}") }) }
                RespuestaClienta(r.respuesta_clienta)
            }
            // The client's note is shown only with a change request.
            if (r.respuesta_clienta == "cambio" && r.respuesta_nota != null) {
                Text("«${r.respuesta_nota}»", style = MaterialTheme.typography.bodySmall)
            }
            // Acción
            if (r.whatsapp != null) {
                // Both buttons call the same enviar; the state only decides between "Enviar" and
                // "Reenviar".
                if (r.recordatorio_enviado == null) {
                    Button(onClick = { enviar() }, modifier = Modifier.fillMaxWidth()) { Text("Enviar por WhatsApp") }
                } else {
                    OutlinedButton(onClick = { enviar() }, modifier = Modifier.fillMaxWidth()) { Text("Reenviar") }
                }
            } else {
                // Without a link, the text tells a private client apart from a missing phone by
                // the same literal name check used above.
                Text(
                    if (r.clienta?.nombre == "Clienta privada") "${v.privada}: le avisa quien lo atiende." else "Sin teléfono: agrégalo en su ficha.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

@Composable
fun RespuestaClienta(respuesta: String?) {
    // Only "confirma" and "cambio" draw a chip; null or any other value draws nothing.
    when (respuesta) {
        "confirma" -> AssistChip(onClick = {}, label = { Text("Confirmó") }, leadingIcon = { Icon(Icons.Filled.CheckCircle, null, Modifier.size(AssistChipDefaults.IconSize)) })
        "cambio"   -> AssistChip(onClick = {}, label = { Text("Pide cambio") }, leadingIcon = { Icon(Icons.Filled.AccessTime, null, Modifier.size(AssistChipDefaults.IconSize)) })
    }
}
