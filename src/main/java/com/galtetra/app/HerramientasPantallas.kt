/*
 * Implements three tool screens: services, suppliers and the user's own reminders. All three
 * follow the same loop. A remembered `recarga` counter keys a LaunchedEffect that fetches from
 * estado.api. A null list shows Cargando with the last error. Forms and bottom sheets pass their
 * MutableState fields and callbacks to suspend helpers launched in a remembered coroutine scope,
 * then bump the counter to refetch. Services are cached in estado.servicios, while suppliers and
 * reminders live only in the screen's local state. The reminder sheet builds a LocalDateTime from
 * day chips or a DatePicker while keeping the chosen time of day.
 */
package com.galtetra.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

/** Servicios: la lista con precio y duración; quien gestiona da de alta nuevos. */
@Composable
fun PantallaServicios(estado: EstadoApp) {
    // Without a signed-in user nothing is drawn.
    val u = estado.usuario ?: return
    val nuevo = remember { mutableStateOf(false) }
    // Handed to FormServicio, so creating a service can bump it and refetch the list.
    val recarga = remember { mutableStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(recarga.value) {
        // Stored in the shared estado.servicios, not in local state, so the list is kept beyond
        // this screen.
        runCatching { estado.api.servicios() }.onSuccess { estado.servicios = it; error = null }.onFailure { error = mensajeDeError(it) }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Titulo("Servicios", "Lo que ofreces, con precio y duración.") { estado.subMas = null }
        // While the form is open it takes the button's place; only gestion users can open it.
        if (nuevo.value) FormServicio(estado, nuevo, recarga)
        else if (u.gestion) Button({ nuevo.value = true }, Modifier.padding(horizontal = Marca.espacioM)) { Text("Nuevo servicio") }
        val l = estado.servicios
        // Each row's price comes from precioPara with the current user's id, and the extra label
        // marks services priced per person.
        if (l == null) Cargando(error) else l.forEach { s ->
            ListItem({ Text(s.nombre) }, trailingContent = { Text(s.precioPara(u.id).dinero(), fontWeight = FontWeight.Bold) },
                supportingContent = { Text(listOfNotNull(s.categoria, "${s.duracion_min} min", "precio por persona".takeIf { s.modo_precio == "por_colaborador" }).joinToString(" · ")) })
        }
    }
}

/**
 * Inline form for a new service. Every field stays text until crearServicio parses it; duration
 * starts at "60". The form gets `nuevo` and `recarga` so the helper can hide it and refresh the
 * list.
 */
@Composable
private fun FormServicio(estado: EstadoApp, nuevo: MutableState<Boolean>, recarga: MutableState<Int>) {
    val nombre = remember { mutableStateOf("") }
    val precio = remember { mutableStateOf("") }
    val duracion = remember { mutableStateOf("60") }
    val categoria = remember { mutableStateOf("") }
    // Checked means each person sets their own price.
    val porColaborador = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    Column(Modifier.padding(horizontal = Marca.espacioM), verticalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
        Casilla(nombre, "Nombre")
        Casilla(precio, "Precio", true)
        Casilla(duracion, "Duración (min)", true)
        Casilla(categoria, "Categoría (opcional)")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(porColaborador.value, { porColaborador.value = it }); Text("Cada quien pone su precio")
        }
        if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Cancelling only hides the form; leaving composition discards the typed values.
            TextButton({ nuevo.value = false }, content = ComposableSingletonsHerramientas.`lambda$3987158`)
            Button({ scope.launch { crearServicio(estado, nombre, precio, duracion, categoria, porColaborador, nuevo, recarga, error) } },
                content = ComposableSingletonsHerramientas.`lambda$1307927138`)
        }
    }
}

/** Proveedores: dónde compras; tocar uno lo edita o lo archiva. */
@Composable
fun PantallaProveedores(estado: EstadoApp) {
    // Kept locally rather than in estado, so each visit to the screen refetches.
    var lista by remember { mutableStateOf<List<Proveedor>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var recarga by remember { mutableStateOf(0) }
    // The supplier being edited; null with `nuevo` true means creating one.
    var abierto by remember { mutableStateOf<Proveedor?>(null) }
    var nuevo by remember { mutableStateOf(false) }
    LaunchedEffect(recarga) { runCatching { estado.api.proveedores() }.onSuccess { lista = it; error = null }.onFailure { error = mensajeDeError(it) } }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Titulo("Proveedores", "Dónde compras y qué te vende cada uno.") { estado.subMas = null }
        // Unlike services, this button is not limited to gestion users.
        Button({ nuevo = true }, Modifier.padding(horizontal = Marca.espacioM)) { Text("Nuevo proveedor") }
        val l = lista
        if (l == null) Cargando(error) else l.forEach { p ->
            ListItem({ Text(p.nombre) }, Modifier.clickable { abierto = p }, leadingContent = { Avatar(p.foto, p.nombre) },
                supportingContent = { Text(listOfNotNull(p.que_vende, p.telefono, p.direccion).filter { it.isNotBlank() }.joinToString(" · ")) },
                trailingContent = { if (p.pendientes > 0) Text("${p.pendientes} por comprar\n${p.estimado.dinero()}") })
        }
    }
    // One sheet serves both cases: a null supplier means creating. `listo` refetches, and `cerrar`
    // clears both flags so the sheet leaves composition.
    if (nuevo || abierto != null) HojaProveedor(estado, abierto, { recarga++ }) { nuevo = false; abierto = null }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HojaProveedor(estado: EstadoApp, p: Proveedor?, listo: () -> Unit, cerrar: () -> Unit) {
    // Fields start from the supplier being edited, or empty for a new one.
    val nombre = remember { mutableStateOf(p?.nombre ?: "") }
    val telefono = remember { mutableStateOf(p?.telefono ?: "") }
    val direccion = remember { mutableStateOf(p?.direccion ?: "") }
    val queVende = remember { mutableStateOf(p?.que_vende ?: "") }
    // Null until a photo is picked. The avatar keeps showing the stored photo, and only the button
    // label shows a pick was made.
    val foto = remember { mutableStateOf<ImagenElegida?>(null) }
    val error = remember { mutableStateOf("") }
    // Set to true before launching the save so the button disables at once. guardarProveedor
    // receives it along with `error`.
    val enviando = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    ModalBottomSheet(onDismissRequest = cerrar) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(Marca.espacioM), verticalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
            Text(if (p == null) "Nuevo proveedor" else "Editar proveedor", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(p?.foto, nombre.value, 56.dp)
                TextButton({ scope.launch { elegirFotoProveedor(estado, foto) } }) { Text(if (foto.value == null) "Elegir foto" else "Foto elegida") }
            }
            Casilla(nombre, "Nombre")
            Casilla(telefono, "Teléfono")
            Casilla(direccion, "Dirección")
            Casilla(queVende, "Qué vende")
            if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Archiving is offered only for an existing supplier.
                if (p != null) TextButton({ scope.launch { archivarProveedorAccion(estado, p, listo, cerrar, error) } }) { Text("Archivar") }
                Button({ enviando.value = true; scope.launch { guardarProveedor(p, estado, nombre, telefono, direccion, queVende, foto, listo, cerrar, error, enviando) } },
                    enabled = !enviando.value, content = ComposableSingletonsHerramientas.`lambda$1307927138`)
            }
        }
    }
}

/**
 * Stored cadence values mapped to labels. mapOf keeps insertion order, so the chips appear in this
 * order, and an unknown value is just dropped from the card text.
 */
private val CADENCIAS = mapOf("una_vez" to "Una vez", "diario" to "Cada día", "semanal" to "Cada semana", "quincenal" to "Cada quincena", "mensual" to "Cada mes")

/** Mis pendientes: lo que la app me recuerda; se marca hecho, se pausa, se reanuda o se borra. */
@Composable
fun PantallaPendientes(estado: EstadoApp) {
    var lista by remember { mutableStateOf<List<Pendiente>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var recarga by remember { mutableStateOf(0) }
    var nuevo by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // A successful load also clears `error`.
    LaunchedEffect(recarga) { runCatching { estado.api.pendientes() }.onSuccess { lista = it; error = null }.onFailure { error = mensajeDeError(it) } }
    // Cada acción recarga la lista; si falla, su mensaje queda arriba.
    val hacer: (suspend () -> Unit) -> Unit = { f -> scope.launch { runCatching { f() }.onFailure { error = mensajeDeError(it) }; recarga++ } }
    // Short alias for the shared composable content objects used by the buttons below.
    val s = ComposableSingletonsHerramientas
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Titulo("Mis pendientes", "Lo que te recuerdo hacer.") { estado.subMas = null }
            // While loading only the title and Cargando are drawn. The floating button is outside
            // this Column, so it still shows.
            val l = lista ?: return@Column Cargando(error)
            Column(Modifier.padding(horizontal = Marca.espacioM), verticalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
                // Failures from `hacer` appear here, above the list.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                if (l.isEmpty()) Text("No tienes pendientes.")
                l.forEach { p ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(Marca.espacioM)) {
                            Text(p.titulo, fontWeight = FontWeight.Bold)
                            // Subtitle: date and time, cadence label, client name, then a pause or
                            // done tag, with nulls dropped.
                            Text(listOfNotNull("${fechaDe(p.cuando)} ${horaDe(p.cuando)}", CADENCIAS[p.cadencia], p.clienta?.nombre,
                                "En pausa".takeIf { p.estado == "pausado" }, "Hecho".takeIf { p.estado == "terminado" }).joinToString(" · "),
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                            p.nota?.let { Text(it) }
                            Row {
                                // The actions depend on status. An active reminder can be finished
                                // or paused, and a paused one resumed. Deleting is offered for
                                // every status, so a finished reminder shows only that.
                                if (p.estado == "activo") {
                                    TextButton({ hacer { marcarTerminado(estado, p) } }, content = s.`lambda$2053569302`)
                                    TextButton({ hacer { marcarPausado(estado, p) } }, content = s.`lambda$937891455`)
                                }
                                if (p.estado == "pausado") TextButton({ hacer { marcarActivo(estado, p) } }, content = s.`lambda$1548302733`)
                                TextButton({ hacer { borrarPendienteDe(estado, p) } }, content = s.`_lambda$_1118072818`)
                            }
                        }
                    }
                }
            }
        }
        // Pinned to the bottom-right corner of the Box, floating over the scrolling content.
        FloatingActionButton({ nuevo = true }, Modifier.align(Alignment.BottomEnd).padding(Marca.espacioM), content = s.`_lambda$_1057804454`)
    }
    // The sheet's `listo` refetches the list and `cerrar` hides it.
    if (nuevo) HojaNuevoPendiente(estado, { recarga++ }) { nuevo = false }
}

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun HojaNuevoPendiente(estado: EstadoApp, listo: () -> Unit, cerrar: () -> Unit) {
    // Captured once per opening of the sheet, so the day chips stay fixed while it is open.
    val hoy = remember { hoy() }
    val titulo = remember { mutableStateOf("") }
    // Defaults to tomorrow at 09:00.
    val cuando = remember { mutableStateOf(LocalDateTime(hoy.plus(1, DateTimeUnit.DAY), LocalTime(9, 0))) }
    val cadencia = remember { mutableStateOf("una_vez") }
    val nota = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    var calendario by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val s = ComposableSingletonsHerramientas
    ModalBottomSheet(onDismissRequest = cerrar) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(Marca.espacioM), verticalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
            OutlinedTextField(titulo.value, { titulo.value = it }, Modifier.fillMaxWidth(), label = s.`_lambda$_739994248`, placeholder = s.`_lambda$_1576789191`)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
                (0..2).forEach { n ->
                    val d = hoy.plus(n, DateTimeUnit.DAY)
                    // Picking a day replaces only the date and keeps the time. Labels: offset 0 is
                    // "Hoy", 1 is "Mañana", and 2 falls through getOrElse to the weekday name.
                    FilterChip(cuando.value.date == d, { cuando.value = LocalDateTime(d, cuando.value.time) },
                        { Text(listOf("Hoy", "Mañana").getOrElse(n) { nombreDia(d) }) })
                }
                // Shown selected when the date is three or more days ahead, that is, a date picked
                // from the calendar. Tapping it opens the picker.
                FilterChip(cuando.value.date > hoy.plus(2, DateTimeUnit.DAY), { calendario = true }, s.`lambda$852052315`, leadingIcon = s.`_lambda$_1125145928`)
            }
            // The time is passed through api() before horaDe, the same formatter used for server
            // timestamps.
            Text("${nombreDia(cuando.value.date)} ${fechaDe(cuando.value.date.toString())}, ${horaDe(api(cuando.value))}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
                CADENCIAS.forEach { (k, t) -> FilterChip(cadencia.value == k, { cadencia.value = k }, { Text(t) }) }
            }
            OutlinedTextField(nota.value, { nota.value = it }, Modifier.fillMaxWidth(), label = s.`lambda$1604377121`)
            if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
            // The helper receives every field plus `listo`, `cerrar` and `error`, so validation,
            // closing and refreshing are up to it.
            Button({ scope.launch { guardarNuevoPendiente(estado, titulo, cuando, cadencia, nota, listo, cerrar, error) } }, Modifier.fillMaxWidth(), content = s.`lambda$1307927138`)
        }
    }
    // The dialog is composed outside the sheet and only while `calendario` is true.
    if (calendario) {
        // Remembered inside the if, so each opening starts a fresh picker with no selection.
        val fecha = rememberDatePickerState()
        DatePickerDialog({ calendario = false }, confirmButton = {
            TextButton({
                // The picker reports the chosen day as UTC milliseconds, so converting in UTC
                // yields that same date in any device time zone. The time of day is kept. With no
                // selection, confirming just closes.
                fecha.selectedDateMillis?.let { cuando.value = LocalDateTime(Instant.fromEpochMilliseconds(it).toLocalDateTime(TimeZone.UTC).date, cuando.value.time) }
                calendario = false
            }, content = s.`_lambda$_65660716`)
        }, dismissButton = { TextButton({ calendario = false }, content = s.`lambda$3987158`) }) { DatePicker(fecha) }
    }
}
