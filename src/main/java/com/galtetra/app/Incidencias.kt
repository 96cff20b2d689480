/*
 * Builds the incidents screen with Jetpack Compose: a list of incidents loaded from the backend, a
 * bottom sheet to register or request one, and approve, reject or cancel buttons on pending items.
 * PantallaIncidencias holds the list, an error and a reload counter. Bumping the counter reruns
 * the LaunchedEffect that fetches the list, so successful actions and closing the sheet both end
 * in a refresh. HojaIncidencia keeps the form fields in remembered MutableStates and hands them to
 * ContenidoHojaIncidencia to draw; it shows a DatePickerDialog whenever the date-field marker is
 * set. The label maps turn backend keys into text and icons, and the user's gestion flag decides
 * which types, fields and buttons appear.
 */
package com.galtetra.app

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.toLocalDateTime

/**
 * Maps backend type keys to display labels. linkedMapOf keeps insertion order, so the type chips
 * follow this order, and the first key, falta, is the default type for gestion users in
 * HojaIncidencia.
 */
val TIPOS_INC = linkedMapOf(
    "falta" to "Falta", "retardo" to "Retardo", "salida_temprano" to "Salida temprano",
    "permiso" to "Permiso", "vacaciones" to "Vacaciones",
    "incapacidad" to "Incapacidad", "amonestacion" to "Amonestación",
    "reconocimiento" to "Reconocimiento", "otro" to "Otro",
)
/**
 * Icon shown before each type label; its keys match TIPOS_INC.
 */
val ICONOS_INC = mapOf(
    "falta" to "❌", "retardo" to "⏰", "salida_temprano" to "🚪", "permiso" to "📝",
    "vacaciones" to "🌴", "incapacidad" to "🩺", "amonestacion" to "⚠️",
    "reconocimiento" to "🏆", "otro" to "📌",
)
/**
 * Maps status keys to labels. ChipEstado shows the raw key for a status not listed here, and only
 * solicitada items get action buttons in the list.
 */
val ESTADOS_INC = mapOf(
    "registrada" to "Registrada", "solicitada" to "Por revisar",
    "aprobada" to "Aprobada", "rechazada" to "Rechazada",
)
// Tipos que un colaborador sin gestion puede solicitar por su cuenta.
// Tipos en los que se pregunta si son con goce de sueldo.
val SOLICITABLES = listOf("permiso", "vacaciones", "incapacidad")

// ---- Avatar ----
@Composable
fun Avatar(foto: String?, nombre: String, tam: Dp = 40.dp, privada: Boolean = false) {
    // A photo gets a solid primaryContainer backdrop; without one, the lock icon and the initials
    // are drawn over Marca.degradado.
    Box(
        modifier = Modifier.size(tam).clip(CircleShape)
            .background(if (foto != null) SolidColor(MaterialTheme.colorScheme.primaryContainer) else Marca.degradado),
        contentAlignment = Alignment.Center,
    ) {
        when {
            // A photo URL wins over privada: a private avatar that has a photo still shows the
            // image, cropped to fill the circle.
            foto != null -> AsyncImage(
                model = foto, contentDescription = nombre,
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
            )
            // Only without a photo does privada replace the initials with a lock at 45% of the
            // size, e.g. 18 dp for the 40 dp default.
            privada -> Icon(
                Icons.Filled.Lock, null,
                modifier = Modifier.size(tam * 0.45f),
                tint = MaterialTheme.colorScheme.onPrimary,
            )
            else -> {
                // Initials of the first two words of the name
                val letras = nombre.split(' ').filter { it.isNotBlank() }.take(2)
                    .joinToString("") { it.take(1) }.uppercase(Locale.ROOT)
                // Font size scales with the avatar: 40 dp gives 14.4 sp. For example, 'ana maría
                // lópez' gives 'AM', and a blank name gives an empty text.
                Text(letras, color = MaterialTheme.colorScheme.onPrimary,
                    fontSize = (tam.value * 0.36f).sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

// ---- Resumen de incidencias (texto compacto) ----
fun textoIncidencias(i: ResumenInc): String {
    // Adds the parts in a fixed order and joins them with ' · '. Faltas, retardos and vacation
    // days always appear, even at zero. Example: faltas 1, retardos 2, minutos_retardo 15,
    // dias_vacaciones 0, ajustes -150.0 gives '1 falta · 2 retardos (15 min) · 0 días de
    // vacaciones · descuentos ' followed by dinero(150.0).
    val p = mutableListOf<String>()
    // The singular is used only for exactly 1, so 0 reads '0 faltas'.
    p.add("${i.faltas} ${if (i.faltas == 1) "falta" else "faltas"}")
    p.add("${i.retardos} ${if (i.retardos == 1) "retardo" else "retardos"}" +
        if (i.minutos_retardo > 0) " (${i.minutos_retardo} min)" else "")
    p.add("${i.dias_vacaciones} días de vacaciones")
    // Sick-leave days are added only when positive, unlike the three parts above.
    if (i.dias_incapacidad > 0) p.add("${i.dias_incapacidad} de incapacidad")
    // The sign picks the word and abs is applied before dinero, so dinero never receives a
    // negative amount; exactly 0.0 adds nothing.
    if (i.ajustes != 0.0) p.add((if (i.ajustes < 0.0) "descuentos " else "bonos ") + dinero(abs(i.ajustes)))
    return p.joinToString(" · ")
}

@Composable
private fun ChipEstado(estado: String) {
    // Pairs a background color (first) with a text color (second) for each status. Registrada and
    // any unknown status use the theme's primary container colors.
    val pair = when (estado) {
        "aprobada" -> Color(0xFFDFF5EA) to Color(0xFF11683F)
        "rechazada" -> Color(0xFFFDE2E2) to Color(0xFF9B1C1C)
        "solicitada" -> Color(0xFFFFF3CD) to Color(0xFF7A4E00)
        else -> MaterialTheme.colorScheme.primaryContainer to MaterialTheme.colorScheme.onPrimaryContainer
    }
    // Clipping to CircleShape before the background and padding turns the label into a pill.
    Text(
        ESTADOS_INC[estado] ?: estado,
        modifier = Modifier.clip(CircleShape).background(pair.first)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = pair.second, fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelMedium,
    )
}

private fun fechaTexto(i: Incidencia): String {
    // A single day, or a range whose end equals its start, shows one date. Otherwise it shows both
    // ends plus i.dias, which is read from the incident and not computed here.
    if (i.fecha_fin == null || i.fecha_fin == i.fecha) return fechaDe(i.fecha)
    return "${fechaDe(i.fecha)} al ${fechaDe(i.fecha_fin)} · ${i.dias} días"
}

/** Lista de incidencias del backend, la hoja para solicitar/registrar y el panel de revisión. */
@Composable
fun PantallaIncidencias(app: EstadoApp) {
    // Nothing is drawn until there is a signed-in user.
    val usuario = app.usuario ?: return
    // Null means not loaded yet and shows Cargando; an empty list means loaded with no items.
    var lista by remember { mutableStateOf<List<Incidencia>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Each increment restarts the LaunchedEffect keyed on this counter, which fetches the list
    // again.
    var recarga by remember { mutableStateOf(0) }
    var mostrarHoja by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Ejecuta una acción contra el backend y recarga la lista o muestra el error.
    fun hacer(accion: suspend () -> Unit) {
        // Runs in the screen's scope. Only success bumps recarga; a failure sets error and leaves
        // the current list as it was.
        scope.launch {
            runCatching { accion() }
                .onSuccess { recarga++ }
                .onFailure { error = mensajeDeError(it) }
        }
    }

    // Runs on first composition and again whenever recarga changes. A successful fetch clears any
    // earlier error; a failed one keeps the previous list.
    LaunchedEffect(recarga) {
        runCatching { app.api.incidencias() }
            .onSuccess { lista = it; error = null }
            .onFailure { error = mensajeDeError(it) }
    }

    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        ) {
            // Managers get a team subtitle and others a personal one. Going back clears
            // app.subMas.
            Titulo("Incidencias",
                if (usuario.gestion) "Faltas, retardos, permisos y vacaciones del equipo"
                else "Tus permisos, vacaciones e incidencias",
                volver = { app.subMas = null })

            Column(
                Modifier.padding(horizontal = Marca.espacioM),
                verticalArrangement = Arrangement.spacedBy(Marca.espacioS),
            ) {
                // Copied to a local val so the null and empty checks below can smart-cast it.
                val items = lista
                when {
                    // Cargando receives the error, so a failed first load has its message passed
                    // along instead of only a spinner.
                    items == null -> Cargando(error)
                    items.isEmpty() -> Text("Sin incidencias por ahora.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                    else -> items.forEach { i ->
                        Card(Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(Marca.espacioM)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Avatar(i.colaborador.foto, i.colaborador.nombre, tam = 40.dp)
                                    Spacer(Modifier.width(Marca.espacioS))
                                    Column(Modifier.weight(1f)) {
                                        // Managers also see the first word of the person's name,
                                        // since their list covers the whole team. An unknown type
                                        // falls back to its raw key.
                                        Text("${ICONOS_INC[i.tipo] ?: ""} ${TIPOS_INC[i.tipo] ?: i.tipo}" +
                                            if (usuario.gestion) " · ${i.colaborador.nombre.substringBefore(' ')}" else "",
                                            fontWeight = FontWeight.SemiBold, maxLines = 1,
                                            overflow = TextOverflow.Ellipsis)
                                        // listOfNotNull drops the missing parts. For example, a
                                        // one-day retardo with minutos 20, con_goce null and monto
                                        // 0.0 gives the date · 20 min.
                                        val detalle = listOfNotNull(
                                            fechaTexto(i),
                                            i.minutos?.let { "$it min" },
                                            i.con_goce?.let { if (it) "con goce" else "sin goce" },
                                            i.monto.takeIf { it != 0.0 }?.let {
                                                (if (it < 0) "descuento " else "bono ") + dinero(kotlin.math.abs(it))
                                            })
                                        Text(detalle.joinToString(" · "),
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.bodySmall)
                                    }
                                    ChipEstado(i.estado)
                                }
                                i.nota?.let {
                                    Text(it, Modifier.padding(top = 6.dp),
                                        style = MaterialTheme.typography.bodySmall)
                                }
                                i.respuesta?.let {
                                    Text("Respuesta: $it", color = MaterialTheme.colorScheme.primary,
                                        style = MaterialTheme.typography.bodySmall)
                                }
                                // esMia means a pending request that belongs to the signed-in
                                // user; it adds Cancelar. A manager's own pending request shows
                                // all three buttons.
                                val esMia = i.estado == "solicitada" && i.colaborador.id == usuario.id
                                // The row is composed only when at least one of its buttons
                                // applies.
                                if ((usuario.gestion && i.estado == "solicitada") || esMia) {
                                    Row(
                                        Modifier.padding(top = 6.dp),
                                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    ) {
                                        if (usuario.gestion && i.estado == "solicitada") {
                                            Button(onClick = { hacer {
                                                // The value returned by PantallaIncidenciasAprobar
                                                // is invoked inside hacer, so the list reloads only
                                                // if it completes without throwing. Rechazar and
                                                // Cancelar follow the same pattern.
                                                PantallaIncidenciasAprobar(app, i)()
                                            } }) { Text("Aprobar") }
                                            OutlinedButton(onClick = {
                                                hacer {
                                                    PantallaIncidenciasRechazar(app, i)()
                                                }
                                            }) { Text("Rechazar") }
                                        }
                                        if (esMia) {
                                            TextButton(onClick = { hacer {
                                                PantallaIncidenciasBorrar(app, i)()
                                            } }) { Text("Cancelar") }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Leaves space at the end of the scrolled column so the last card can scroll clear
                // of the floating button anchored at BottomEnd.
                Spacer(Modifier.height(88.dp))
            }
        }

        // Icon and text go in the content slot: with the icon/text slots Material 3 clears the
        // text's semantics, and the icon has no description, so the button would have no label.
        ExtendedFloatingActionButton(
            onClick = { mostrarHoja = true },
            modifier = Modifier.align(Alignment.BottomEnd).padding(Marca.espacioM),
        ) {
            Icon(Icons.Default.Add, null)
            Spacer(Modifier.width(Marca.espacioS))
            Text(if (usuario.gestion) "Registrar" else "Solicitar")
        }
    }

    if (mostrarHoja) {
        // Closing the sheet, by dismissal or after a send, hides it and bumps recarga, so the list
        // refreshes even when nothing was saved.
        HojaIncidencia(app, cerrar = { mostrarHoja = false; recarga++ })
    }
}

// ============================================================================
// Pestaña Incidencias
// ============================================================================

private fun getIncidencias(state: MutableState<List<Incidencia>>): List<Incidencia> = state.value

/**
 * These helpers only read or write the value of the MutableState they receive. The top-level hacer
 * below uses setError, getRecarga and setRecarga.
 */
private fun getError(state: MutableState<String>): String = state.value

private fun setError(state: MutableState<String>, v: String) { state.value = v }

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
    // Unlike the local hacer inside PantallaIncidencias, this one bumps recarga after a failure
    // too, so a reload follows either way while the error message stays set.
    scope.launch {
        runCatching { bloque() }.onFailure { setError(error, it.mensajeDeError()) }
        setRecarga(recarga, getRecarga(recarga) + 1)
    }
}

// Fechas <-> millis (millis = medianoche UTC del dia).

private fun millisDe(fecha: LocalDate): Long =
    fecha.atStartOfDayIn(TimeZone.UTC).toEpochMilliseconds()

/**
 * Inverse of millisDe: reading the millis back in UTC returns the same calendar day whatever the
 * device timezone. That matches the UTC-midnight millis that the Material 3 DatePicker uses for
 * selectedDateMillis.
 */
private fun fechaDeMillis(ms: Long): LocalDate =
    Instant.fromEpochMilliseconds(ms).toLocalDateTime(TimeZone.UTC).date

/** Hoja para solicitar una incidencia. Gestion puede elegir colaborador. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
@Suppress("UNUSED_VARIABLE")
fun HojaIncidencia(app: EstadoApp, cerrar: () -> Unit) {
    val usuario = app.usuario ?: return
    val gestion = usuario.gestion
    // Gestion users may pick every type; everyone else only the SOLICITABLES.
    val tipos = if (gestion) TIPOS_INC.keys.toList() else SOLICITABLES
    // Starts null for gestion, which keeps the send button disabled until a person chip is picked;
    // other users start with their own id.
    val usuarioId = remember { mutableStateOf<Int?>(if (gestion) null else usuario.id) }
    // The default type is the first of the list: falta for gestion, permiso otherwise.
    val tipo = remember { mutableStateOf(tipos.first()) }
    // The start date defaults to today; the end date stays unset until picked.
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

    // Range types get a second date button; this flag is passed on as mostrarHasta.
    val esRango = tipo.value in listOf("vacaciones", "incapacidad", "falta", "permiso")
    // Late arrival and early leave get a minutes field; this flag is passed on as conMinutos.
    // Otro, amonestacion and reconocimiento get neither.
    val enHoras = tipo.value in listOf("retardo", "salida_temprano")

    // All form states are passed positionally to ContenidoHojaIncidencia, so their order must
    // match its parameter list. Swapping two states of the same type still compiles.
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
            // The 'hasta' picker opens on the end date if one is set, otherwise on the start date.
            fechaHasta.value ?: fechaDesde.value
        }
        // The dialog leaves the composition whenever campoFecha is null, so each opening builds a
        // fresh picker state that starts at fechaInicial.
        val estadoFecha = rememberDatePickerState(initialSelectedDateMillis = millisDe(fechaInicial))
        // Aceptar stores the pick in the targeted field and closes the dialog; Cancelar and
        // outside dismissal close it without changes. Aceptar with no date selected also leaves
        // both dates as they were.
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

/** Descartar la hoja (deslizar o tocar fuera) la cierra; un envío pendiente se deja de esperar. */
private fun alDescartarHoja(cerrar: () -> Unit, enviando: MutableState<Boolean>) {
    // Clears the flag it is given before calling cerrar, which hides the sheet and bumps the
    // list's reload counter.
    enviando.value = false
    cerrar()
}

/**
 * Contenido de la hoja para registrar una incidencia (encargada) o solicitarla.
 */
@Composable
internal fun ContenidoHojaIncidencia(
    registrar: Boolean,
    conMinutos: Boolean,
    scope: CoroutineScope,
    app: EstadoApp,
    mostrarHasta: Boolean,
    onEnviar: () -> Unit,
    colaboradorIdT: MutableState<Int?>,
    tipos: List<String>,
    tipoT: MutableState<String>,
    bonoTipoT: MutableState<Int>,
    pickerTargetT: MutableState<String?>,
    fechaDesdeT: MutableState<LocalDate>,
    fechaHastaT: MutableState<LocalDate?>,
    motivoT: MutableState<String>,
    conGoceT: MutableState<Boolean>,
    minutosT: MutableState<String>,
    bonoMontoT: MutableState<String>,
    errorT: MutableState<String?>,
    enviandoT: MutableState<Boolean>,
    @Suppress("UNUSED_PARAMETER") columna: ColumnScope,
) {
    // Each MutableState is destructured into its current value and its setter. The reads happen
    // during composition, so they stay reactive, and the setters write back into the states owned
    // by HojaIncidencia.
    val (colaboradorId, setColaboradorId) = colaboradorIdT
    val (tipo, setTipo) = tipoT
    val (bonoTipo, setBonoTipo) = bonoTipoT
    // Only the setter is needed: setting 'desde' or 'hasta' makes HojaIncidencia show the date
    // dialog for that field.
    val (_, setPickerTarget) = pickerTargetT
    // The dates are only read here; they change only through the dialog in HojaIncidencia.
    val fechaDesde by fechaDesdeT
    val fechaHasta by fechaHastaT
    val (minutos, setMinutos) = minutosT
    // The switch below reads and writes conGoceT through this pair; checked means the 'Con goce de
    // sueldo' option is on.
    val (sinGoce, setSinGoce) = conGoceT
    val (bonoMonto, setBonoMonto) = bonoMontoT
    val (motivo, setMotivo) = motivoT
    val (enviando, setEnviando) = enviandoT
    val (error, setError) = errorT
    // Con gestion se carga el equipo si aun no esta disponible.
    // (Loaded from inside the sheet's own composition, so the chips below see the team arrive.)
    LaunchedEffect(Unit) {
        // Loads once per opening of the sheet. A failure leaves equipo null and the chip row
        // empty, and since no person can then be picked, the send button stays disabled.
        if (registrar && app.equipo == null) {
            app.equipo = runCatching { app.api.colaboradores() }.getOrNull()
        }
    }

    Column(
        Modifier
            .padding(horizontal = Marca.espacioM)
            .padding(bottom = Marca.espacioL)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(Marca.espacioS),
    ) {
        Text(
            if (registrar) "Registrar incidencia" else "Solicitar",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )

        // Persona (solo encargada).
        if (registrar) {
            Text("Persona", fontWeight = FontWeight.SemiBold)
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // One chip per team member, labelled with the first word of the name; selecting
                // one stores that member's id.
                app.equipo.orEmpty().forEach { m ->
                    FilterChip(
                        selected = colaboradorId == m.id,
                        onClick = { setColaboradorId(m.id) },
                        label = { Text(m.nombre.substringBefore(' ')) },
                        leadingIcon = { Avatar(m.foto, m.nombre, 22.dp) },
                    )
                }
            }
        }

        // Tipo.
        Text("Tipo", fontWeight = FontWeight.SemiBold)
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
        for (t in tipos) {
            // Picking any type resets bonoTipo to 0, because no key in TIPOS_INC or SOLICITABLES
            // equals 'multa'.
            FilterChip(
                selected = tipo == t,
                onClick = {
                    setTipo(t)
                    if (t != "multa") setBonoTipo(0)
                },
                label = { Text("${ICONOS_INC[t]} ${TIPOS_INC[t]}") },
            )
        }
        }

        // Fechas.
        Row(horizontalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
            // Setting the target to 'desde' makes HojaIncidencia open the picker for the start
            // date.
            OutlinedButton(onClick = { setPickerTarget("desde") }, modifier = Modifier.weight(1f)) {
                Icon(Icons.Filled.Event, null)
                Spacer(Modifier.width(6.dp))
                Text(nombreDia(fechaDesde))
            }
            // Shown only for range types; until an end date is picked the button reads '¿Hasta?'.
            if (mostrarHasta) {
                OutlinedButton(onClick = { setPickerTarget("hasta") }, modifier = Modifier.weight(1f)) {
                    Text(fechaHasta?.let { "al ${nombreDia(it)}" } ?: "¿Hasta?")
                }
            }
        }

        if (conMinutos) {
            // Keeps digits only, at most 3, so the text is empty or a value from 0 to 999; e.g.
            // '1a25' becomes '125'.
            OutlinedTextField(
                value = minutos,
                onValueChange = { setMinutos(it.filter(Char::isDigit).take(3)) },
                label = { Text("Minutos") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // Con o sin goce: solo se pide al registrar permiso, vacaciones o incapacidad.
        if (registrar && tipo in SOLICITABLES) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Shown only to gestion users, and only for the SOLICITABLES types.
                Switch(
                    checked = sinGoce,
                    onCheckedChange = { setSinGoce(it) },
                )
                Spacer(Modifier.width(Marca.espacioS))
                Text("Con goce de sueldo")
            }
        }

        // Bono: la encargada solo decide si hay bono y cuánto; los descuentos no
        // se ingresan aquí.
        if (registrar) {
            Text("Bono (opcional)", fontWeight = FontWeight.SemiBold)
            Text(
                "Los descuentos no se ponen a mano: si el reglamento que la persona aceptó los tiene, la app los aplica sola.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Value 0 means no bonus and 1 means bonus; the amount field below appears only
                // while it is not 0.
                listOf(0 to "Ninguno", 1 to "Bono").forEach { (tipoBono, etiqueta) ->
                    FilterChip(
                        selected = bonoTipo == tipoBono,
                        onClick = { setBonoTipo(tipoBono) },
                        label = { Text(etiqueta) }
                    )
                }
            }
            // Solo se pide el monto si hay bono.
            if (bonoTipo != 0) {
                // Keeps only digits and dots, cut to 9 characters; e.g. '1,250.50' becomes
                // '1250.50'.
                OutlinedTextField(
                    value = bonoMonto,
                    onValueChange = { setBonoMonto(it.filter { c -> c.isDigit() || c == '.' }.take(9)) },
                    label = { Text("Monto ($)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        // The text is cut to its first 500 characters on every change, including pasted text.
        OutlinedTextField(
            value = motivo,
            onValueChange = { setMotivo(it.take(500)) },
            label = { Text(if (registrar) "Qué pasó" else "Motivo") },
            modifier = Modifier.fillMaxWidth(),
        )
        // The review notice is shown only to users who are requesting rather than registering.
        if (!registrar) {
            Text(
                "La administración la revisa y te avisa si la aprueba.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // Shows the message from the last failed send; it is cleared when the next send starts.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        Button(
            onClick = {
                scope.launch {
                    // Sets the sending flag and clears the old error before the send. The button
                    // then shows the spinner and stays disabled until the flag is cleared again.
                    setEnviando(true); setError(null)
                    // The button is enabled only while colaboradorId is non-null, so the person
                    // field is never sent empty. When not registering, the chips are hidden and
                    // the id is the signed-in user's; HojaIncidenciaEnvio sends it only with gestion.
                    val alEnviar = {
                        onEnviar()
                        app.avisar(
                            if (registrar) {
                                "Incidencia registrada."
                            } else {
                                "Solicitud enviada a la administración."
                            },
                        )
                    }
                    // HojaIncidenciaEnvio sends the NuevaIncidencia, closes the sheet on success or
                    // shows the error, and clears the sending state either way.
                    HojaIncidenciaEnvio(app, mostrarHasta, conMinutos, registrar, tipoT, fechaDesdeT, fechaHastaT,
                        minutosT, motivoT, colaboradorIdT, conGoceT, bonoTipoT, bonoMontoT, alEnviar, errorT, enviandoT)(scope)
                }
            },
            enabled = !enviando && colaboradorId != null,
            modifier = Modifier.fillMaxWidth().height(52.dp),
        ) {
            // While sending, the label is replaced by a small spinner drawn in the button's
            // content color.
            if (enviando) {
                CircularProgressIndicator(
                    Modifier.size(20.dp),
                    strokeWidth = 2.dp,
                    color = MaterialTheme.colorScheme.onPrimary,
                )
            } else {
                Text(
                    if (registrar) "Guardar incidencia"
                    else "Pedir permiso",
                )
            }
        }
    }
}

/*--------------------*
 * Tipos de servicio  *
 *--------------------*/

private fun onTipoSeleccionado(
    tipo:   String,
    tipoT:  MutableState<String>,
    pasoT:  MutableState<Int>,
) {
    // Stores the type. Choosing reconocimiento while the step is 0 moves it to step 1; any other
    // type, or a step already set, leaves the step unchanged.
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
    // Stores the step as given, with no range check.
    pasoT.value = paso
}

/*------------------------*
 * Contenido del botón    *
 *------------------------*/

@Composable
private fun RowScope.hojaIncidenciaBoton(esRegistro: Boolean, cargandoT: MutableState<Boolean>) {
    // While cargandoT is true a 22 dp spinner replaces the label; otherwise the label depends on
    // whether this is a registration.
    if (cargandoT.value) {
        CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
    } else {
        Text(
            if (esRegistro) "Registrar" else "Enviar solicitud",
            fontWeight = FontWeight.Bold,
        )
    }
}
