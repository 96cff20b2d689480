/*
 * Compose screens for today's payments: a list with totals, a detail dialog that can open a
 * cancellation sheet, a sheet to register a new payment, a client picker, and a screen of pending
 * cancellations and agreement proposals. The screens share data through EstadoApp. After a
 * successful write, the code sets cobrosHoy and inicio to null. PantallaCobros loads the day's
 * summary only when it finds cobrosHoy null, so clearing it asks for a fresh copy. Network calls
 * run in coroutines from rememberCoroutineScope and are wrapped in runCatching. A failure becomes
 * a message shown in the error colour instead of being thrown.
 */
package com.galtetra.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Cobros de hoy: total, propinas y la lista; tocar uno abre su detalle. */
@Composable
fun PantallaCobros(estado: EstadoApp) {
    // Holds the load failure message; it stays null while loading succeeds.
    var error by remember { mutableStateOf<String?>(null) }
    // Kept as a State object rather than a delegated var so it can be handed to cobroItemContent,
    // which sets it when a row is tapped.
    val detalle = remember { mutableStateOf<Cobro?>(null) }
    // The effect reruns whenever estado.cobrosHoy changes but fetches only when it is null, so a
    // cached summary is reused. On failure cobrosHoy stays null and the message goes to error.
    LaunchedEffect(estado.cobrosHoy) {
        if (estado.cobrosHoy == null) runCatching { estado.api.cobros() }.onSuccess { estado.cobrosHoy = it }.onFailure { error = it.mensajeDeError() }
    }
    val r = estado.cobrosHoy
    Column(Modifier.fillMaxSize()) {
        // The date subtitle appears only once the summary is loaded.
        Titulo("Cobros de hoy", r?.let { fechaDe(it.dia) })
        // While nothing is loaded, Cargando shows a spinner or the error, and the rest of the
        // column is skipped.
        if (r == null) return@Column Cargando(error)
        Row(Modifier.padding(horizontal = Marca.espacioM), horizontalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
            // The count leaves out cancelled payments: three payments with one cancelled gives
            // plural(2, "cobro"). The total shown is the server's r.total, not a sum made here.
            Tarjeta("Total", dinero(r.total), plural(r.cobros.count { !it.cancelado }, "cobro"), Modifier.weight(1f))
            Tarjeta("Propinas", dinero(r.propinas), "aparte del total", Modifier.weight(1f))
        }
        // The LazyColumn below is still composed, with zero items.
        if (r.cobros.isEmpty()) Text("Todavía no hay cobros hoy.", Modifier.padding(Marca.espacioM))
        LazyColumn(contentPadding = PaddingValues(vertical = Marca.espacioS)) {
            // Each row is keyed by its Cobro id through the lambda given to CobrosKeyFn;
            // cobroItemContent builds the rows and receives detalle so a tap can open the detail.
            items(r.cobros.size, CobrosKeyFn({ (it as Cobro).id }, r.cobros), itemContent = cobroItemContent(r.cobros, estado, detalle))
        }
    }
    // The dialog is drawn outside the Column; its close callback sets detalle back to null, which
    // removes it.
    detalle.value?.let { DetalleCobro(estado, it) { detalle.value = null } }
}

/**
 * One list row: the concept is struck through when cancelled, and the supporting line joins
 * client, method, date and time, and status with " · ".
 */
@Composable
fun FilaCobro(cobro: Cobro, voz: Voz, onClick: () -> Unit) {
    // A cancelled payment shows only "Cancelado" even if a request is also pending. A null marca
    // is dropped by listOfNotNull, so no dangling separator appears.
    val marca = when { cobro.cancelado -> "Cancelado"; cobro.cancelacion?.estado == "pendiente" -> "Cancelación pedida"; else -> null }
    ListItem(
        headlineContent = { Text(cobro.concepto, textDecoration = if (cobro.cancelado) TextDecoration.LineThrough else null) },
        modifier = Modifier.clickable(onClick = onClick),
        supportingContent = {
            Text(listOfNotNull(cobro.clienta?.nombre ?: voz.sinCli, nombreMetodo(cobro.metodo), "${fechaDe(cobro.creado)} ${horaDe(cobro.creado)}", marca).joinToString(" · "))
        },
        trailingContent = {
            Column(horizontalAlignment = Alignment.End) {
                Text(dinero(cobro.monto), fontWeight = FontWeight.Bold)
                // The tip line appears only for a positive tip.
                if (cobro.propina > 0) Text("+ ${dinero(cobro.propina)} propina", style = MaterialTheme.typography.bodySmall)
            }
        },
    )
}

/** Detalle de un cobro; desde aquí se pide cancelarlo (HojaCancelarCobro) y se ve la respuesta. */
@Composable
internal fun DetalleCobro(estado: EstadoApp, c: Cobro, cerrar: () -> Unit) {
    var cancelar by remember { mutableStateOf(false) }
    // Holds the server's answer after a cancellation request; once set, the dialog shows only that
    // answer.
    var listo by remember { mutableStateOf<String?>(null) }
    // The order decides what shows: the answer first, then the cancel sheet, otherwise the detail.
    // Closing the answer calls cerrar and ends the whole detail.
    listo?.let { return AlertDialog(cerrar, { TextButton(cerrar, content = ComposableSingletonsApp.`entendidoButton-27`) }, title = { Text(c.concepto) }, text = { Text(it) }) }
    // The sheet's own close only hides the sheet and returns to the detail; terminar stores the
    // reply in listo.
    if (cancelar) return HojaCancelarCobro(estado, c, { cancelar = false }) { listo = it }
    AlertDialog(
        onDismissRequest = cerrar,
        confirmButton = { TextButton(cerrar, content = ComposableSingletonsApp.`cerrarButton-25`) },
        dismissButton = {
            if (!c.cancelado && c.cancelacion?.estado != "pendiente") TextButton({ cancelar = true }, content = ComposableSingletonsApp.`pedirCancelacionButton-26`)
        },
        title = { Text(c.concepto) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
                // For monto 250 and propina 20 this reads dinero(250) + " + " + dinero(20) + " de
                // propina · " + method name.
                Text(dinero(c.monto) + (if (c.propina > 0) " + ${dinero(c.propina)} de propina" else "") + " · " + nombreMetodo(c.metodo), fontWeight = FontWeight.Bold)
                Text("${fechaDe(c.creado)} ${horaDe(c.creado)}")
                Text(c.clienta?.nombre ?: estado.voz.sinCli)
                c.colaborador?.let { Text("Atendió: ${it.nombre}") }
                c.registro?.let { Text("Lo registró: $it") }
                c.nota?.let { Text(it) }
                c.cancelacion?.let { Text("Cancelación (${it.motivo}): ${it.estado}", color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}

/** Pedir cancelar un cobro: motivo y detalle; [terminar] recibe lo que respondió el servidor. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HojaCancelarCobro(estado: EstadoApp, c: Cobro, cerrar: () -> Unit, terminar: (String) -> Unit) {
    var motivo by remember { mutableStateOf("") }
    var detalle by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var enviando by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    ModalBottomSheet(onDismissRequest = cerrar) {
        Column(Modifier.padding(horizontal = Marca.espacioM).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
            Text("¿Por qué se cancela ${c.concepto}?", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            OutlinedTextField(motivo, { motivo = it }, Modifier.fillMaxWidth(), label = { Text("Motivo") }, singleLine = true)
            OutlinedTextField(detalle, { detalle = it }, Modifier.fillMaxWidth(), label = { Text("Detalle (opcional)") })
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button({
                // enviando is set before launching so the button disables at once, and any old
                // error is cleared.
                enviando = true; error = null
                scope.launch {
                    // The reason is trimmed and the detail is sent as typed. On success the cached
                    // cobrosHoy and inicio are dropped before the reply goes to terminar; on
                    // failure the message is shown.
                    pedir(estado, c, motivo.trim(), detalle, { estado.cobrosHoy = null; estado.inicio = null; terminar(it) }, { error = it })
                    // Runs once pedir returns, on either path, so the button can be used again.
                    enviando = false
                }
            }, Modifier.fillMaxWidth(), enabled = motivo.isNotBlank() && !enviando, content = pedirCancelacionButtonText)
            Spacer(Modifier.height(Marca.espacioL))
        }
    }
}

/** Hoja "NUEVO COBRO": clienta, método, concepto, monto y, si el plan lo deja, la propina aparte. */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun HojaCobro(estado: EstadoApp) {
    // Without a signed-in user the sheet is not drawn at all.
    val u = estado.usuario ?: return
    // Optional ids of service, colaborador and cita that this payment comes from.
    val pre = estado.preCobro
    // remember reads estado.nuevoCobro only at first composition; later changes to it do not reach
    // this field.
    var clienta by remember { mutableStateOf(estado.nuevoCobro) }
    var metodo by remember { mutableStateOf(METODOS.first().first) }
    var concepto by remember { mutableStateOf("") }
    var monto by remember { mutableStateOf("") }
    var propina by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var enviando by remember { mutableStateOf(false) }
    // Remembered for the life of the sheet, so every press of the button sends the same id,
    // retries after a failure included.
    val uuid = remember { UUID.randomUUID().toString() }
    val scope = rememberCoroutineScope()
    // The tip field is offered only when u.bloqueo("propinas") returns null.
    val conPropina = u.bloqueo("propinas") == null
    // Cobro de una cita con servicio: su nombre y el precio de quien atiende.
    LaunchedEffect(pre) {
        // Nothing is prefilled when there is no service id.
        val id = pre?.idServicio ?: return@LaunchedEffect
        // Uses the cached service list or fetches and caches it. A fetch failure or an id that is
        // not found ends the effect without a message.
        val s = runCatching { estado.servicios ?: estado.api.servicios().also { estado.servicios = it } }.getOrNull()?.find { it.id == id } ?: return@LaunchedEffect
        // Only empty fields are filled, so text the user already typed is kept.
        if (concepto.isEmpty()) concepto = s.nombre
        // Locale.US keeps a dot as the decimal separator: a price of 150.5 becomes "150.50".
        if (monto.isEmpty()) monto = "%.2f".format(Locale.US, s.precioPara(pre.idColaborador))
    }
    // Dismissing only clears the open flag in EstadoApp.
    ModalBottomSheet(onDismissRequest = { estado.hojaCobroAbierta = false }) {
        Column(Modifier.padding(horizontal = Marca.espacioM).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
            ProvideTextStyle(MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold), ComposableSingletonsApp.`nuevoCobroText-23`)
            ElegirClienta(estado, clienta) { clienta = it }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
                METODOS.forEach { (clave, nombre) -> FilterChip(metodo == clave, { metodo = clave }, { Text(nombre) }) }
            }
            OutlinedTextField(concepto, { concepto = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsApp.`conceptoLabel-28`, singleLine = true)
            OutlinedTextField(monto, { monto = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsApp.`montoLabel-29`, singleLine = true,
                prefix = ComposableSingletonsApp.`dollarSignMonto-30`, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
            if (conPropina) OutlinedTextField(propina, { propina = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsApp.`propinaLabel-31`, singleLine = true,
                prefix = ComposableSingletonsApp.`dollarSign-32`, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
            else Row(verticalAlignment = Alignment.CenterVertically, content = ComposableSingletonsApp.`propinaInfo-33`)
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button({
                enviando = true; error = null
                scope.launch {
                    runCatching {
                        // A blank concept is sent as null, an amount numero cannot read is sent as
                        // 0.0, and the tip is always 0.0 when tips are blocked.
                        estado.api.cobrar(NuevoCobro(uuid, concepto.trim().ifBlank { null }, numero(monto) ?: 0.0, metodo, clienta?.id,
                            propina = if (conPropina) numero(propina) ?: 0.0 else 0.0,
                            id_servicio = pre?.idServicio, id_colaborador = pre?.idColaborador, id_cita = pre?.idCita))
                    }.onSuccess {
                        // The toast and mascotaCobro use the amount returned by the server, not
                        // the typed text.
                        estado.mascotaCobro(it.monto)
                        // Drops the cached summaries and closes the sheet.
                        estado.cobrosHoy = null; estado.inicio = null; estado.hojaCobroAbierta = false
                        estado.avisar("Cobro de ${dinero(it.monto)} registrado.")
                    }.onFailure { error = it.mensajeDeError() }
                    // Runs after success or failure, so the button is re-enabled either way.
                    enviando = false
                }
            }, Modifier.fillMaxWidth(), enabled = !enviando) { Text("Registrar cobro") }
            Spacer(Modifier.height(Marca.espacioL))
        }
    }
}

/** Elegir clienta: la elegida, o buscar por nombre o teléfono, o darla de alta ahí mismo. */
@Composable
private fun ElegirClienta(estado: EstadoApp, elegida: ClientaRef?, cambiar: (ClientaRef?) -> Unit) {
    // With a client chosen, only a chip is shown; tapping it clears the choice and brings back
    // search and create.
    if (elegida != null) {
        InputChip(true, { cambiar(null) }, { Text(elegida.nombre) }, trailingIcon = { Icon(Icons.Filled.Close, "Quitar") })
        return
    }
    // These are State objects rather than delegates so elegirClientaAlta can write them directly.
    val buscar = remember { mutableStateOf("") }
    val alta = remember { mutableStateOf(false) }
    val nombre = remember { mutableStateOf("") }
    val telefono = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val guardando = remember { mutableStateOf(false) }
    var halladas by remember { mutableStateOf(emptyList<Clienta>()) }
    val scope = rememberCoroutineScope()
    // Each keystroke restarts this effect and cancels the previous one, so the 300 ms delay waits
    // for a pause in typing before asking the server. Blank text clears results at once, and a
    // failed search shows no results.
    LaunchedEffect(buscar.value) {
        halladas = if (buscar.value.isBlank()) emptyList() else { delay(300); runCatching { estado.api.clientas(buscar.value) }.getOrDefault(emptyList()) }
    }
    OutlinedTextField(buscar.value, { buscar.value = it }, Modifier.fillMaxWidth(), singleLine = true,
        placeholder = ComposableSingletonsApp.`buscarPlaceholder-34`, leadingIcon = ComposableSingletonsApp.`searchIcon-35`)
    // At most five matches are listed.
    halladas.take(5).forEach { c ->
        ListItem({ Text(c.nombre) }, Modifier.clickable { cambiar(ClientaRef(c.id, c.nombre, c.telefono)) }, supportingContent = c.telefono?.let { { Text(it) } })
    }
    // Toggles the inline form for a new client.
    TextButton({ alta.value = !alta.value }) {
        ComposableSingletonsApp.`personAddIcon-36`()
        Spacer(Modifier.width(Marca.espacioS))
        Text(estado.voz.nueva)
    }
    // The new-client fields are shown only while the form is open.
    if (!alta.value) return
    OutlinedTextField(nombre.value, { nombre.value = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsApp.`nombreLabel-37`, singleLine = true)
    OutlinedTextField(telefono.value, { telefono.value = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsApp.`telefonoLabel-38`, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
    if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
    TextButton({
        guardando.value = true; error.value = ""
        // A null result from the save leaves the current choice unchanged; a client that comes
        // back is picked at once.
        scope.launch { elegirClientaAlta(estado, nombre, telefono, { r -> r?.let { cambiar(ClientaRef(it.id, it.nombre, it.telefono)) } }, alta, buscar, error, guardando) }
    }, enabled = nombre.value.isNotBlank() && !guardando.value) { Text("Agregar") }
}

/** "Por resolver": cancelaciones de cobros y propuestas de acuerdo que esperan mi respuesta. */
@Composable
fun PantallaPorResolver(estado: EstadoApp) {
    val uid = estado.usuario?.id
    // Null means not loaded yet and gates the screen; proposals start as an empty list instead.
    var cancelaciones by remember { mutableStateOf<List<Cancelacion>?>(null) }
    var propuestas by remember { mutableStateOf(emptyList<Propuesta>()) }
    var error by remember { mutableStateOf<String?>(null) }
    // Incrementing this counter reruns the load effect below.
    var recarga by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // Proposals are fetched first. If that fails, cancellations are not requested and, on the
    // first load, stay null, so Cargando shows the error. Only pending proposals addressed to this
    // user and pending cancellations are kept.
    LaunchedEffect(recarga) {
        runCatching {
            propuestas = estado.api.propuestas().filter { it.estado == "pendiente" && it.colaborador.id == uid }
            cancelaciones = estado.api.cancelaciones().filter { it.estado == "pendiente" }
        }.onFailure { error = it.mensajeDeError() }
    }
    // Runs an action in a coroutine. On success it drops the cached summaries, and on failure it
    // shows the message. In both cases it bumps recarga afterwards so both lists reload.
    val hacer: (suspend () -> Unit) -> Unit = { accion ->
        error = null
        scope.launch { runCatching { accion() }.onSuccess { estado.cobrosHoy = null; estado.inicio = null }.onFailure { error = it.mensajeDeError() }; recarga++ }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Titulo("Por resolver", volver = { estado.subMas = null })
        // Until cancellations have loaded, only the loading or error box is shown.
        val lista = cancelaciones ?: return@Column Cargando(error)
        Column(Modifier.padding(horizontal = Marca.espacioM), verticalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (lista.isEmpty() && propuestas.isEmpty()) Text("Nada por resolver.")
            propuestas.forEach { p ->
                val d = p.datos
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(Marca.espacioM)) {
                        Text("Propuesta de acuerdo de ${p.propuesta_por.nombre}", fontWeight = FontWeight.Bold)
                        // The replace trims whole percentages: 10.0% becomes 10%, while 12.5% is
                        // left as is.
                        Text("Comisión ${d.comision_pct}% · sueldo ${dinero(d.sueldo)} · renta ${dinero(d.renta)} · propinas ${d.propina_pct}%".replace(".0%", "%"))
                        Text("Desde ${fechaDe(p.desde)}" + (p.nota?.let { " · $it" } ?: ""), style = MaterialTheme.typography.bodySmall)
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                            TextButton({ hacer { rechazar(estado, p) } }, content = rechazarButtonText)
                            Button({ hacer { aceptar(estado, p) } }, content = aceptarButtonText)
                        }
                    }
                }
            }
            lista.forEach { k ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(Marca.espacioM)) {
                        Text("${k.cobro.concepto} · ${dinero(k.cobro.monto)}", fontWeight = FontWeight.Bold)
                        Text("${k.pedida_por.nombre} pide cancelarlo: ${k.motivo}")
                        k.detalle?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        // Buttons appear only when k.me_toca is true; otherwise the card says it
                        // waits for the other side. The left button runs
                        // resolverCancelacionConfianza and the right one confirmar, both through
                        // hacer.
                        if (k.me_toca) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                            TextButton({ hacer { resolverCancelacionConfianza(estado, k) } }, content = noEstaBienButtonText)
                            Button({ hacer { confirmar(estado, k) } }, content = siCancelarButtonText)
                        } else Text("Espera la respuesta de la otra parte.", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
