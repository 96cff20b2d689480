/*
 * Shows one day of the salon's schedule and lets staff change an appointment's state, charge it or
 * ask about it. It also holds the new-appointment sheet and the question inbox and threads.
 * PantallaAgenda loads the day's appointments through estado.api. It loads again when the day
 * changes, when the recarga counter it hands to each FilaCita changes, or when the new-appointment
 * or charge sheet flags flip. HojaPreguntaCita and HiloPreguntas both put a loaded RespHilo into
 * Conversacion. Conversacion only draws the messages and passes the typed text to a send function
 * that receives the same hilo, error and enviando holders. HojaNuevaCita is shown while
 * estado.abrirNuevaCita is true, and it closes by clearing that flag after a successful create.
 */
package com.galtetra.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.plus

/**
 * Maps the server's state codes to labels. FilaCita shows the raw code when a state is missing
 * from this map.
 */
private val ESTADOS_CITA = mapOf("agendada" to "Agendada", "confirmada" to "Confirmada", "en_curso" to "En curso",
    "atendida" to "Atendida", "cancelada" to "Cancelada", "no_vino" to "No vino")
// Cambios de estado en el orden del día; una cita confirmada ya no ofrece "Confirmar", una en curso tampoco "Empezar".
private val CAMBIOS_CITA = listOf("confirmada" to "Confirmar", "en_curso" to "Empezar", "atendida" to "Terminar",
    "no_vino" to "No vino", "cancelada" to "Cancelar cita")

/** Agenda: el mes con sus citas, los festivos y las citas del día elegido. */
@Composable
fun PantallaAgenda(estado: EstadoApp) {
    // With no signed-in user, the screen draws nothing.
    val u = estado.usuario ?: return
    var dia by remember { mutableStateOf(hoy()) }
    // A counter whose value matters only as a key. Increasing it reruns the load effect and
    // rebuilds the calendar.
    val recarga = remember { mutableStateOf(0) }
    var citas by remember { mutableStateOf<List<Cita>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // The appointment whose question sheet is open; null means the sheet is closed.
    var pregunta by remember { mutableStateOf<Cita?>(null) }
    // Quien no gestiona el salón ve solo su propia agenda.
    val colab = if (u.gestion) null else u.id
    // Se recarga al cambiar de día, tras un cambio de estado y al cerrar la hoja de nueva cita o la de cobro.
    LaunchedEffect(dia, recarga.value, estado.abrirNuevaCita, estado.hojaCobroAbierta) {
        // Asks for a single day by sending dia as both the start and the end. When colab is null,
        // the request covers everyone's appointments.
        runCatching { estado.api.citas(dia.toString(), dia.toString(), colab) }
            .onSuccess { citas = it; error = null }.onFailure { error = mensajeDeError(it) }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
        Titulo("Agenda", "${nombreDia(dia)} ${fechaDe(dia.toString())}")
        // key throws away and rebuilds CalendarioMes when recarga or the new-appointment flag
        // changes, so its month data is fetched again after a change. The lambda moves dia to the
        // tapped day.
        key(recarga.value, estado.abrirNuevaCita) { CalendarioMes(estado, dia, colab) { dia = it } }
        AvisoFestivo(dia)
        Column(Modifier.padding(horizontal = Marca.espacioM).padding(bottom = Marca.espacioL), verticalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
            Button({ estado.abrirNuevaCita = true }, Modifier.fillMaxWidth()) { Text("Nueva cita") }
            val l = citas
            // citas is null only until the first successful load, so Cargando shows the error of a
            // failed first load. A later failure keeps the old list and shows the error text above
            // it.
            if (l == null) Cargando(error) else {
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                if (l.isEmpty()) Nota("No hay citas este día.")
                // Each row gets recarga so its state buttons can trigger a reload. It also gets a
                // callback that opens the question sheet for that appointment.
                l.forEach { c -> FilaCita(estado, u, c, recarga) { pregunta = c } }
            }
        }
    }
    // Drawn outside the Column so the sheet covers the screen. Dismissing it clears pregunta.
    pregunta?.let { HojaPreguntaCita(estado, u, it) { pregunta = null } }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FilaCita(estado: EstadoApp, u: Usuario, c: Cita, recarga: MutableState<Int>, preguntar: () -> Unit) {
    // The scope belongs to this row's composition, so a state change launched here is cancelled if
    // the row leaves composition.
    val scope = rememberCoroutineScope()
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(Marca.espacioM)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${horaDe(c.inicio)}–${horaDe(c.fin)}", Modifier.weight(1f), fontWeight = FontWeight.ExtraBold)
                Text(ESTADOS_CITA[c.estado] ?: c.estado, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
            }
            // An appointment without a client shows the voice's no-client label.
            Text(c.clienta?.nombre ?: estado.voz.sinCli, fontWeight = FontWeight.SemiBold)
            Nota("${c.servicio?.nombre ?: "Cita"} · ${c.colaborador.nombre}")
            c.nota?.let { Nota("«$it»") }
            FlowRow {
                // Only pending appointments show state buttons. drop removes leading entries: a
                // confirmed appointment gets 4 buttons starting at Empezar, one in progress gets 3
                // starting at Terminar, and any other pending state gets all 5.
                if (c.pendiente) CAMBIOS_CITA.drop(if (c.estado == "confirmada") 1 else if (c.estado == "en_curso") 2 else 0).forEach { (e, t) ->
                    TextButton({ scope.launch { cambiarCitaYRecargar(estado, c, e, recarga) } }) { Text(t) }
                }
                // Charging is offered only while no charge is linked and the appointment was
                // neither cancelled nor a no-show. The charge sheet gets the client as a
                // ClientaRef (or null) and a PreCobro with the appointment, service and staff ids.
                if (c.id_cobro == null && c.estado != "cancelada" && c.estado != "no_vino") TextButton({
                    estado.abrirCobro(c.clienta?.let { ClientaRef(it.id, it.nombre, it.telefono) }, PreCobro(c.id, c.servicio?.id, c.colaborador.id))
                }) { Text("Cobrar") }
                // The ask button appears only when bloqueo("equipo") returns null for this user.
                if (u.bloqueo("equipo") == null) TextButton(preguntar) { Text("Preguntar") }
            }
        }
    }
}

/** Pregunta sobre una cita a quien la atiende (o, si la atiendes tú, a quien la agendó); sigue el hilo si ya hay uno. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HojaPreguntaCita(estado: EstadoApp, u: Usuario, c: Cita, cerrar: () -> Unit) {
    // Until an existing thread loads, Conversacion gets an empty message list.
    val hilo = remember { mutableStateOf<RespHilo?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val enviando = remember { mutableStateOf(false) }
    // Example: if user 7 attends and agendo is user 3, the question goes to user 3. If agendo is
    // null, it goes to user 7, the current user.
    val para = if (c.colaborador.id != u.id) c.colaborador else c.agendo ?: c.colaborador
    // Only the first thread returned for this appointment is opened. Loading it clears
    // estado.inicio so the home summary is requested again. Any failure is swallowed and leaves
    // hilo null.
    LaunchedEffect(c.id) { runCatching { estado.api.preguntas(c.id).hilos.firstOrNull()?.let { hilo.value = estado.api.hilo(it.id); estado.inicio = null } } }
    ModalBottomSheet(onDismissRequest = cerrar) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(Marca.espacioM)) {
            Text("Pregunta a ${para.nombre}", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Nota("${fechaDe(c.inicio)} ${horaDe(c.inicio)} · ${c.clienta?.nombre ?: estado.voz.sinCli} · ${c.servicio?.nombre ?: "Cita"}")
            Conversacion(hilo.value?.mensajes.orEmpty(), error, enviando) { enviarPreguntaCita(estado, it, c, para, hilo, error, enviando) }
        }
    }
}

/** Los mensajes de un hilo y la caja para escribir el siguiente. */
@Composable
private fun Conversacion(mensajes: List<Mensaje>, error: MutableState<String?>, enviando: MutableState<Boolean>, enviar: suspend (String) -> Unit) {
    // The draft lives only in this composable, so it is lost when the sheet or thread closes.
    var texto by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxWidth().padding(vertical = Marca.espacioS), verticalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
        mensajes.forEach { m ->
            Card(Modifier.fillMaxWidth(0.85f).align(if (m.mio) Alignment.End else Alignment.Start)) {
                Column(Modifier.padding(Marca.espacioS)) { Nota("${m.autor.nombre} · ${horaDe(m.creado)}"); Text(m.texto) }
            }
        }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        OutlinedTextField(texto, { texto = it }, Modifier.fillMaxWidth(), label = { Text("Tu mensaje") })
        Button({
            // enviando is set before the coroutine starts, so the button disables at once and a
            // double tap cannot send twice. error is cleared so the check after enviar sees only
            // this attempt's failure.
            enviando.value = true; error.value = null
            // The draft is cleared only when enviar left error null, so text from a failed send
            // stays for a retry.
            scope.launch { enviar(texto); if (error.value == null) texto = "" }
        }, Modifier.fillMaxWidth(), enabled = texto.isNotBlank() && !enviando.value) { Text("Enviar") }
    }
}

/** Hoja "Nueva cita": clienta, servicio, quién atiende, día, hora y nota. Un empalme se puede forzar. */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun HojaNuevaCita(estado: EstadoApp) {
    val u = estado.usuario ?: return
    val voz = estado.voz
    var clientas by remember { mutableStateOf(emptyList<Clienta>()) }
    var servicios by remember { mutableStateOf(emptyList<Servicio>()) }
    var equipo by remember { mutableStateOf(emptyList<Colaborador>()) }
    var buscar by remember { mutableStateOf("") }
    var clienta by remember { mutableStateOf<Clienta?>(null) }
    var servicio by remember { mutableStateOf<Servicio?>(null) }
    // Staff who attend default to themselves; anyone else starts with nobody selected.
    var colab by remember { mutableStateOf(if (u.atiende) u.id else null) }
    var dia by remember { mutableStateOf(hoy()) }
    var hora by remember { mutableStateOf("10:00") }
    var nota by remember { mutableStateOf("") }
    // Keeps the whole Throwable rather than a message, because its ErrorApi code decides whether
    // forcing is offered.
    var fallo by remember { mutableStateOf<Throwable?>(null) }
    var enviando by remember { mutableStateOf(false) }
    // One identifier per opening of the sheet, reused by every attempt, including the forced
    // retry.
    val uuid = remember { UUID.randomUUID().toString() }
    val scope = rememberCoroutineScope()
    // En el hilo principal (ya lo es en el teléfono; en las pruebas de JVM la respuesta llega en otro hilo).
    LaunchedEffect(Unit) {
        withContext(Dispatchers.Main.immediate) {
            runCatching {
                // The assignments run in order, so a failure while loading services leaves the
                // clients and the preselection already set.
                clientas = estado.api.clientas()
                // Abierta desde la ficha de una clienta, ya viene elegida.
                clienta = clientas.find { it.id == estado.fichaClienta }
                servicios = estado.api.servicios().filter { it.activo }
                // Uses the cached team when estado.equipo is set and otherwise fetches it. Members
                // with rol "cliente" are excluded.
                equipo = (estado.equipo ?: estado.api.colaboradores()).filter { it.rol != "cliente" }
            }.onFailure { fallo = it }
        }
    }
    fun agendar(forzar: Boolean) {
        enviando = true; fallo = null
        scope.launch {
            // The start is dia, then "T", then the trimmed hour padded to five characters, then
            // ":00". For example, "9:30" becomes "09:30" and the time part "T09:30:00". The hour
            // text is not checked here. A blank note is sent as null.
            runCatching { estado.api.crearCita(NuevaCita(uuid, "${dia}T${hora.trim().padStart(5, '0')}:00", colab, clienta?.id, servicio?.id, nota = nota.trim().ifBlank { null }, forzar = forzar)) }
                .onSuccess { estado.mascotaCita(it.clienta?.nombre, it.servicio?.nombre, horaDe(it.inicio)); estado.inicio = null; estado.abrirNuevaCita = false }
                .onFailure { fallo = it }
            // Runs after either outcome, so the buttons enable again.
            enviando = false
        }
    }
    ModalBottomSheet(onDismissRequest = { estado.abrirNuevaCita = false }) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(Marca.espacioM), verticalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
            Text("Nueva cita", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            OutlinedTextField(buscar, { buscar = it }, Modifier.fillMaxWidth(), placeholder = ComposableSingletonsApp.`buscarPlaceholder-34`,
                leadingIcon = ComposableSingletonsApp.`searchIcon-35`, singleLine = true)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
                FilterChip(clienta == null, { clienta = null }, { Text(voz.sinCli) })
                // The name match ignores case, while the phone match is a plain substring. The
                // search text is trimmed, and at most 8 matches are shown in list order after the
                // fixed no-client chip.
                clientas.filter { buscar.isBlank() || it.nombre.contains(buscar.trim(), true) || it.telefono?.contains(buscar.trim()) == true }
                    .take(8).forEach { c -> FilterChip(clienta?.id == c.id, { clienta = c }, { Text(c.nombre) }) }
            }
            Text("Servicio", fontWeight = FontWeight.Bold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
                // Tapping the selected service again deselects it. Tapping a staff chip only
                // selects.
                servicios.forEach { s -> FilterChip(servicio?.id == s.id, { servicio = if (servicio?.id == s.id) null else s }, { Text(s.nombre) }) }
            }
            Text("Quién atiende", fontWeight = FontWeight.Bold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
                equipo.forEach { p -> FilterChip(colab == p.id, { colab = p.id }, { Text(p.nombre) }) }
            }
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
                // 14 chips: today, tomorrow, then weekday and day of month for the following 12
                // days.
                for (i in 0..13) {
                    val d = hoy().plus(i, DateTimeUnit.DAY)
                    FilterChip(dia == d, { dia = d }, { Text(when (i) { 0 -> "Hoy"; 1 -> "Mañana"; else -> "${nombreDia(d)} ${d.dayOfMonth}" }) })
                }
            }
            OutlinedTextField(hora, { hora = it }, Modifier.fillMaxWidth(), label = { Text("Hora (HH:MM)") }, singleLine = true)
            OutlinedTextField(nota, { nota = it }, Modifier.fillMaxWidth(), label = { Text("Nota (opcional)") })
            fallo?.let { Text(mensajeDeError(it), color = MaterialTheme.colorScheme.error) }
            // The force button appears only when the last failure is an ErrorApi with code
            // "empalme". It resends the same data with forzar = true.
            if ((fallo as? ErrorApi)?.codigo == "empalme")
                OutlinedButton({ agendar(true) }, Modifier.fillMaxWidth(), enabled = !enviando) { Text("Agendar de todos modos") }
            Button({ agendar(false) }, Modifier.fillMaxWidth(), enabled = !enviando) { Text("Agendar") }
        }
    }
}

/** Preguntas: la bandeja de hilos sobre citas, o el hilo abierto (estado.hiloAbierto) con su respuesta. */
@Composable
fun PantallaPreguntas(estado: EstadoApp) {
    val id = estado.hiloAbierto
    // With a thread open, the inbox is replaced by that thread.
    if (id != null) { HiloPreguntas(estado, id); return }
    var hilos by remember { mutableStateOf<List<Hilo>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // The inbox loads once each time this screen enters composition. A failure leaves hilos null,
    // so Cargando shows the message.
    LaunchedEffect(Unit) { runCatching { estado.api.preguntas().hilos }.onSuccess { hilos = it }.onFailure { error = mensajeDeError(it) } }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // Back clears estado.subMas.
        Titulo("Preguntas", "Mensajes sobre las citas.", volver = { estado.subMas = null })
        val l = hilos
        if (l == null) Cargando(error)
        else if (l.isEmpty()) Column(Modifier.padding(horizontal = Marca.espacioM)) { Nota("Aún no hay preguntas. Pregunta desde una cita de la agenda.") }
        else l.forEach { h ->
            ListItem({ Text(h.asunto, fontWeight = if (h.sin_leer > 0) FontWeight.Bold else null) }, Modifier.clickable { estado.hiloAbierto = h.id },
                supportingContent = { Text(h.con.nombre + (h.ultimo?.let { ": ${it.texto}" } ?: "")) },
                trailingContent = { if (h.sin_leer > 0) Badge { Text("${h.sin_leer}") } })
        }
    }
}

/**
 * Shows one thread by id with a reply box.
 */
@Composable
private fun HiloPreguntas(estado: EstadoApp, id: Int) {
    val hilo = remember { mutableStateOf<RespHilo?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val enviando = remember { mutableStateOf(false) }
    // Leer el hilo lo marca leído: el aviso de Inicio se vuelve a pedir.
    LaunchedEffect(id) { runCatching { estado.api.hilo(id) }.onSuccess { hilo.value = it; estado.inicio = null }.onFailure { error.value = mensajeDeError(it) } }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        val r = hilo.value
        // The title falls back to "Pregunta" until the thread loads. Back clears hiloAbierto and
        // returns to the inbox.
        Titulo(r?.hilo?.asunto ?: "Pregunta", r?.hilo?.con?.nombre?.let { "Con $it" }, volver = { estado.hiloAbierto = null })
        if (r == null) Cargando(error.value) else Column(Modifier.padding(horizontal = Marca.espacioM)) {
            // Replies go to this thread through enviarRespuestaHilo, which gets the same holders.
            Conversacion(r.mensajes, error, enviando) { enviarRespuestaHilo(estado, id, it, hilo, error, enviando) }
        }
    }
}
