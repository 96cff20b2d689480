/*
 * Client screens: the searchable list, one client's file, the new-client sheet, and the
 * client-role view of their own visits with a rating sheet. The client list is cached in
 * estado.clientas and the client's own data in estado.mi. The screens read these, fetch when they
 * are null, and other parts reset them to null to force a reload. FichaClienta reloads on its
 * recarga counter and when the charge or new-appointment sheet flags change. HojaNuevaClienta
 * checks the birthday with cumpleIso, saves through enviarNuevaClienta, then clears the cache and
 * opens the new client's file through ClientaClickAction.
 */
package com.galtetra.app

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
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.MonthDay
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Clientas: buscar por nombre o teléfono; sin búsqueda, la lista guardada en `estado.clientas`. */
@Composable
fun PantallaClientas(estado: EstadoApp) {
    val voz = estado.voz
    var q by remember { mutableStateOf("") }
    var halladas by remember { mutableStateOf<List<Clienta>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Each change to q cancels the previous run, so the 300 ms delay debounces typing and only the
    // query left after a pause is sent.
    LaunchedEffect(q, estado.clientas) {
        error = null
        if (q.isBlank()) {
            // A blank query uses the shared cache and fetches only when it is null.
            // HojaNuevaClienta sets it back to null after saving, which reruns this effect.
            if (estado.clientas == null) runCatching { estado.api.clientas() }.onSuccess { estado.clientas = it }.onFailure { error = it.mensajeDeError() }
        } else {
            delay(300)
            runCatching { estado.api.clientas(q) }.onSuccess { halladas = it }.onFailure { error = it.mensajeDeError() }
        }
    }
    val lista = if (q.isBlank()) estado.clientas else halladas
    Column(Modifier.fillMaxSize()) {
        // The count is of the whole cached list, not of the search results.
        Titulo("Tus ${voz.clis}", estado.clientas?.let { plural(it.size, voz.cli) })
        OutlinedTextField(q, { q = it }, Modifier.fillMaxWidth().padding(horizontal = Marca.espacioM), singleLine = true,
            placeholder = ComposableSingletonsApp.`buscarPlaceholder-34`, leadingIcon = ComposableSingletonsApp.`searchIcon-35`)
        TextButton({ estado.abrirNuevaClienta = true }, Modifier.padding(horizontal = Marca.espacioS)) {
            ComposableSingletonsApp.`personAddIcon-36`()
            Spacer(Modifier.width(Marca.espacioS))
            Text(voz.nueva)
        }
        // Until the first result arrives, Cargando shows any error.
        if (lista == null) return@Column Cargando(error)
        if (lista.isEmpty()) Text("Sin resultados.", Modifier.padding(Marca.espacioM))
        LazyColumn(contentPadding = PaddingValues(Marca.espacioM), verticalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
            // Items are keyed by client id, so rows keep their identity when the list changes.
            items(lista.size, { lista[it].id }, itemContent = clientaItemContent(lista, estado))
        }
    }
}

/** Ficha de una clienta: sus datos, foto, WhatsApp, cobrar, agendar, sus citas y sus cobros. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FichaClienta(estado: EstadoApp, id: Int) {
    val voz = estado.voz
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    val recarga = remember { mutableStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    // A failed reload keeps the previous r and shows the error.
    var r by remember { mutableStateOf<RespClienta?>(null) }
    val detalle = remember { mutableStateOf<Cobro?>(null) }
    // También relee al cerrarse la hoja de cobro o la de nueva cita (cambian sus cifras y sus citas).
    LaunchedEffect(id, recarga.value, estado.hojaCobroAbierta, estado.abrirNuevaCita) {
        runCatching { estado.api.clienta(id) }.onSuccess { r = it }.onFailure { error.value = it.mensajeDeError() }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        val f = r
        // Back calls estado.regresar().
        Titulo(f?.clienta?.nombre ?: voz.cliM, f?.clienta?.telefono) { estado.regresar() }
        if (f == null) return@Column Cargando(error.value)
        val c = f.clienta
        Column(Modifier.padding(horizontal = Marca.espacioM), verticalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(c.foto, c.nombre, 64.dp, c.privada)
                Spacer(Modifier.width(Marca.espacioM))
                // The error is cleared before the upload. fichaClientaSubirFoto gets recarga and
                // error to refresh and report.
                OutlinedButton({ error.value = null; scope.launch { fichaClientaSubirFoto(estado, c, recarga, error) } }) {
                    Text(if (c.foto == null) "Agregar foto" else "Cambiar foto")
                }
            }
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Row(horizontalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
                // Null visits and totals show as 0.
                Tarjeta("Visitas", "${c.visitas ?: 0}", c.ultima_visita?.let { "Última: ${fechaDe(it)}" } ?: "Sin visitas", Modifier.weight(1f))
                Tarjeta("Total", dinero(c.total ?: 0.0), if (c.privada) voz.privada else "en el salón", Modifier.weight(1f))
            }
            // Takes the last five characters and swaps month and day. For example, "--03-05"
            // becomes "03-05", then "05/03".
            c.cumpleanos?.let { Text("Cumpleaños: " + it.takeLast(5).split("-").reversed().joinToString("/")) }
            c.email?.let { Text(it) }
            c.notas?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
                // The greeting uses only the text before the first space of the name. A failure to
                // open the link is ignored.
                c.telefono?.let { t -> OutlinedButton({ runCatching { uriHandler.openUri(ligaWhatsApp(t, "Hola ${c.nombre.substringBefore(' ')}")) } }) { Text("WhatsApp") } }
                Button({ estado.abrirCobro(ClientaRef(c.id, c.nombre, c.telefono)) }) { Text("Cobrar") }
                // HojaNuevaCita preselects the client whose id is in estado.fichaClienta.
                OutlinedButton({ estado.abrirNuevaCita = true }) { Text("Agendar") }
            }
            if (f.citas.isNotEmpty()) Text("Citas", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // Underscores in the state code become spaces, so "no_vino" shows as "no vino".
            f.citas.forEach { Text("${fechaDe(it.inicio)} ${horaDe(it.inicio)} · ${it.servicio?.nombre ?: "Cita"} · ${it.estado.replace('_', ' ')}") }
            if (f.cobros.isNotEmpty()) Text("Cobros", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        }
        // Charge rows sit outside the padded column. Tapping one opens its detail.
        f.cobros.forEach { FilaCobro(it, voz) { detalle.value = it } }
        Spacer(Modifier.height(Marca.espacioL))
    }
    // Closing the detail clears it and increases recarga, so the figures are fetched again.
    detalle.value?.let { DetalleCobro(estado, it) { detalle.value = null; recarga.value++ } }
}

/** "DD/MM" → "--MM-DD" (mes y día ISO); vacío si no se escribió; null si no se entiende. */
private fun cumpleIso(texto: String): String? {
    // Blank gives "" rather than null, so saving continues with no birthday.
    if (texto.isBlank()) return ""
    // Non-numeric parts are dropped and exactly two numbers must remain. "5/3" gives d = 5 and m =
    // 3, while "5/3/90" leaves three numbers and gives null.
    val (d, m) = texto.trim().split("/").mapNotNull { it.toIntOrNull() }.takeIf { it.size == 2 } ?: return null
    // MonthDay rejects impossible days: "31/2" gives null and "5/3" gives "--03-05".
    return runCatching { MonthDay.of(m, d).toString() }.getOrNull()
}

/** Hoja de clienta nueva; al guardarla se abre su ficha. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HojaNuevaClienta(estado: EstadoApp) {
    val voz = estado.voz
    val nombre = remember { mutableStateOf("") }
    val telefono = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    var cumple by remember { mutableStateOf("") }
    val privada = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val enviando = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val cerrar = { estado.abrirNuevaClienta = false }
    ModalBottomSheet(onDismissRequest = cerrar) {
        Column(Modifier.padding(horizontal = Marca.espacioM).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
            Text(voz.nueva, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            OutlinedTextField(nombre.value, { nombre.value = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsApp.`nombreLabel-37`, singleLine = true)
            OutlinedTextField(telefono.value, { telefono.value = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsApp.`telefonoLabel-38`, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
            OutlinedTextField(email.value, { email.value = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsApp.`correoOpcionalLabel-39`, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
            OutlinedTextField(cumple, { cumple = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsApp.`cumpleanosLabel-40`, singleLine = true)
            Row(Modifier.toggleable(privada.value) { privada.value = it }, verticalAlignment = Alignment.CenterVertically) {
                Checkbox(privada.value, null)
                Text(voz.privada)
            }
            if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(cerrar, content = ComposableSingletonsApp.`cancelarButton-12`)
                Button({
                    val iso = cumpleIso(cumple)
                    // A null result stops the save and shows the format hint.
                    if (iso == null) error.value = "Escribe el cumpleaños como DD/MM."
                    else {
                        enviando.value = true; error.value = ""
                        scope.launch {
                            // The success callback closes the sheet, empties the cached list so it
                            // reloads, and opens the new client's file. ClientaClickAction records
                            // the current section for going back.
                            enviarNuevaClienta(estado, iso, nombre, telefono, email, privada, { c -> cerrar(); estado.clientas = null; ClientaClickAction(estado, c)() }, error, enviando)
                        }
                    }
                }, enabled = nombre.value.isNotBlank() && !enviando.value) { Text("Guardar") }
            }
            Spacer(Modifier.height(Marca.espacioL))
        }
    }
}

/** Mis visitas (rol clienta): mis cifras, mis próximas citas y mis visitas, que puedo calificar. */
@Composable
fun PantallaMisVisitas(estado: EstadoApp) {
    var error by remember { mutableStateOf<String?>(null) }
    var calificar by remember { mutableStateOf<Visita?>(null) }
    // Keyed on estado.mi. After a rating, HojaCalificar sets it to null, which reruns this effect
    // and fetches again.
    LaunchedEffect(estado.mi) {
        if (estado.mi == null) runCatching { estado.api.mi() }.onSuccess { estado.mi = it }.onFailure { error = it.mensajeDeError() }
    }
    val mi = estado.mi
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Titulo("Mis visitas", mi?.salon?.nombre)
        if (mi == null) return@Column Cargando(error)
        Column(Modifier.padding(horizontal = Marca.espacioM), verticalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
            mi.clienta?.let { f ->
                Row(horizontalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
                    Tarjeta("Visitas", "${f.visitas}", f.ultima_visita?.let { "Última: ${fechaDe(it)}" } ?: "Aún no hay", Modifier.weight(1f))
                    Tarjeta("Total", dinero(f.total), "en el salón", Modifier.weight(1f))
                }
            }
            if (mi.proximas_citas.isNotEmpty()) Text("Próximas citas", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            mi.proximas_citas.forEach { Text("${fechaDe(it.inicio)} ${horaDe(it.inicio)} · ${it.servicio ?: "Cita"} con ${it.colaborador}") }
            Text("Tus visitas", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            if (mi.visitas.isEmpty()) Text("Aún no hay visitas.")
            mi.visitas.forEach { v ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(Marca.espacioM)) {
                        Text("${v.concepto} · ${dinero(v.monto)}", fontWeight = FontWeight.Bold)
                        Text(listOfNotNull(fechaDe(v.fecha), v.colaborador?.nombre).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                        v.calificacion?.let { k ->
                            Text("★".repeat(k.estrellas) + (k.comentario?.let { " «$it»" } ?: ""))
                            k.respuesta?.let { Text("Respuesta: $it", style = MaterialTheme.typography.bodySmall) }
                        }
                        // The rate button appears only when the visit is calificable.
                        if (v.calificable) TextButton({ calificar = v }) { Text("Calificar") }
                    }
                }
            }
            Spacer(Modifier.height(Marca.espacioL))
        }
    }
    calificar?.let { v -> HojaCalificar(estado, v) { calificar = null } }
}

/** Calificar una visita: estrellas, comentario y firmar con mi nombre o no. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HojaCalificar(estado: EstadoApp, v: Visita, cerrar: () -> Unit) {
    var estrellas by remember { mutableIntStateOf(0) }
    var comentario by remember { mutableStateOf("") }
    var conNombre by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var enviando by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    ModalBottomSheet(onDismissRequest = cerrar) {
        Column(Modifier.padding(horizontal = Marca.espacioM).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
            Text("¿Cómo te fue en ${v.concepto}?", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Row {
                (1..5).forEach { n ->
                    IconButton({ estrellas = n }) {
                        // A star is filled when n <= estrellas, so with 3 selected, stars 1 to 3
                        // are filled.
                        Icon(if (n <= estrellas) Icons.Filled.Star else Icons.Filled.StarBorder, plural(n, "estrella"), tint = MaterialTheme.colorScheme.primary)
                    }
                }
            }
            OutlinedTextField(comentario, { comentario = it }, Modifier.fillMaxWidth(), label = comentarioLabel)
            Row(Modifier.toggleable(conNombre) { conNombre = it }, verticalAlignment = Alignment.CenterVertically) {
                Checkbox(conNombre, null)
                Text("Firmar con mi nombre")
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button({
                enviando = true; error = null
                // The success callback closes the sheet and clears estado.mi so the visits reload.
                // The second callback shows an error, and the third resets enviando.
                scope.launch { enviar(estado, v, estrellas, comentario, conNombre, { cerrar(); estado.mi = null }, { error = it }, { enviando = false }) }
            }, Modifier.fillMaxWidth(), enabled = estrellas > 0 && !enviando, content = enviarCalificacionButtonText)
            Spacer(Modifier.height(Marca.espacioL))
        }
    }
}
