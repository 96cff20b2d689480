/*
 * Lists the salon's team and opens one person's detail in place of the list, without navigating
 * away. PantallaEquipo keeps the fetched list in estado.equipo. It also holds the open person in
 * local state, and while one is set it draws only FichaMiembro. FichaMiembro loads that person's
 * FichaColaborador, shows it through textoAcuerdo and Tarjeta, and nests EditarAcuerdo and
 * BloqueReputacion. Each screen refetches through a `recarga` counter that keys its
 * LaunchedEffect, so incrementing it is how children ask for fresh data. Saving, accepting and
 * replying are handed to suspend helpers launched in a remembered coroutine scope, passing the
 * MutableState holders they may read or write.
 */
package com.galtetra.app

import androidx.compose.foundation.clickable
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import kotlinx.coroutines.launch

/**
 * Maps each stored role key to its label. The list falls back to the raw key for unknown roles,
 * but the detail title passes the lookup as is, so an unknown role there gives a null subtitle.
 */
private val ROLES = mapOf("colaborador" to "Colaboradora", "encargada" to "Encargada", "recepcion" to "Recepción", "dueno" to "Dueña")
/**
 * Stored agreement types mapped to labels. textoAcuerdo falls back to the raw type when a key is
 * missing, and EditarAcuerdo leaves the "dueno" entry out of its chips.
 */
private val TIPOS = mapOf("comision" to "Comisión", "sueldo" to "Sueldo", "renta" to "Renta", "mixto" to "Mixto", "dueno" to "Dueña")
/**
 * Raw period values, used as chip labels and interpolated unchanged into the agreement summary.
 */
private val PERIODOS = listOf("semanal", "quincenal", "mensual")

/** 40.0 → "40"; 12.5 → "12.5". */
internal fun Double.corto() = if (this % 1.0 == 0.0) toLong().toString() else toString()

/**
 * Builds the agreement summary from optional parts joined with " · ". Each takeIf turns a zero
 * amount into null, and listOfNotNull drops it; the type and the tip share always appear. Example:
 * type "comision", comision_pct 40.0, propina_pct 100.0, every other amount 0 and no start date
 * gives "Comisión · 40% de comisión · propinas 100%".
 */
private fun textoAcuerdo(a: Acuerdo) = listOfNotNull(
    TIPOS[a.tipo] ?: a.tipo,
    "${a.comision_pct.corto()}% de comisión".takeIf { a.comision_pct > 0 },
    "sueldo ${a.sueldo.dinero()} ${a.periodo}".takeIf { a.sueldo > 0 },
    "renta ${a.renta.dinero()} ${a.periodo}".takeIf { a.renta > 0 },
    "propinas ${a.propina_pct.corto()}%",
    "${a.cupo_privadas} privadas".takeIf { a.cupo_privadas > 0 },
    a.vigente_desde?.let { "desde ${fechaDe(it)}" },
).joinToString(" · ")

/** Equipo: la gente del salón; tocar a alguien abre su ficha. */
@Composable
fun PantallaEquipo(estado: EstadoApp) {
    // Without a signed-in user the screen draws nothing.
    val u = estado.usuario ?: return
    // The person whose detail is open; null shows the list.
    var abierta by remember { mutableStateOf<Colaborador?>(null) }
    var agregar by remember { mutableStateOf(false) }
    // Incrementing this restarts the LaunchedEffect below, which refetches the team.
    var recarga by remember { mutableStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }
    // A failed reload keeps the previous estado.equipo, and the error only surfaces while no list
    // exists yet.
    LaunchedEffect(recarga) {
        runCatching { estado.api.colaboradores() }.onSuccess { estado.equipo = it; error = null }.onFailure { error = mensajeDeError(it) }
    }
    // Copied to a local val so the delegated state can be smart-cast.
    val a = abierta
    // The detail replaces the whole list and returns early, so the add sheet is not composed while
    // a detail is open.
    if (a != null) { FichaMiembro(estado, u, a) { abierta = null }; return }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Titulo("Equipo", "Tu gente, sus acuerdos y calificaciones.") { estado.subMas = null }
        // Only users with gestion may add people.
        if (u.gestion) Button({ agregar = true }, Modifier.padding(horizontal = Marca.espacioM)) { Text("Agregar persona") }
        val lista = estado.equipo
        // A null list means it is not loaded yet, and Cargando receives the last error. An empty
        // list draws no rows.
        if (lista == null) Cargando(error) else lista.forEach { c ->
            ListItem({ Text(c.nombre) }, Modifier.clickable { abierta = c }, leadingContent = { Avatar(c.foto, c.nombre) },
                supportingContent = { Text(listOfNotNull(ROLES[c.rol] ?: c.rol, c.email).joinToString(" · ")) })
        }
    }
    // The sheet's close callback is also its dismiss handler, so any close, saved or not, bumps
    // recarga and refetches the list.
    if (agregar) HojaAgregarMiembro(estado) { agregar = false; recarga++ }
}

/** HojaAgregarMiembro: nombre, correo, rol y contraseña opcional. */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun HojaAgregarMiembro(estado: EstadoApp, cerrar: () -> Unit) {
    // The whole MutableState holders are passed to hojaAgregarMiembroGuardar, so the helper reads
    // the fields and can write `error`.
    val nombre = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val rol = remember { mutableStateOf("colaborador") }
    val pass = remember { mutableStateOf("") }
    // An empty string means there is no message to show.
    val error = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    ModalBottomSheet(onDismissRequest = cerrar) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(Marca.espacioM), verticalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
            Text("Agregar a tu equipo", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Casilla(nombre, "Nombre")
            Casilla(email, "Correo")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
                // The owner role is not offered here; new people start as "colaborador".
                ROLES.filterKeys { it != "dueno" }.forEach { (k, t) -> FilterChip(rol.value == k, { rol.value = k }, { Text(t) }) }
            }
            OutlinedTextField(pass.value, { pass.value = it }, Modifier.fillMaxWidth(), label = { Text("Contraseña (opcional)") },
                singleLine = true, visualTransformation = PasswordVisualTransformation())
            if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
            // Clears the previous message before each attempt. The helper gets `cerrar` and
            // `error`, so closing the sheet or reporting a failure is left to it.
            Button({ error.value = ""; scope.launch { hojaAgregarMiembroGuardar(estado, nombre, email, rol, pass, cerrar, error) } }, Modifier.fillMaxWidth()) { Text("Agregar") }
        }
    }
}

/** Ficha de una persona: acuerdo, propuesta, números del mes, próximas citas y calificaciones. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FichaMiembro(estado: EstadoApp, u: Usuario, c: Colaborador, cerrar: () -> Unit) {
    val ficha = remember { mutableStateOf<FichaColaborador?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var recarga by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    // Registers `cerrar` once per opening in estado.manejadoresAtras. The effect's dispose result
    // comes from AtrasLocalDispose.
    DisposableEffect(Unit) { estado.manejadoresAtras.add(cerrar); AtrasLocalDispose(estado, cerrar) }
    // Keyed on `recarga`, so a saved agreement refetches the whole detail. `error` is only drawn
    // while `ficha` is still null.
    LaunchedEffect(recarga) { runCatching { estado.api.colaborador(c.id) }.onSuccess { ficha.value = it }.onFailure { error = mensajeDeError(it) } }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Titulo(c.nombre, ROLES[c.rol], cerrar)
        // Until the detail arrives, only the title and Cargando are drawn.
        val f = ficha.value ?: return@Column Cargando(error)
        Column(Modifier.padding(horizontal = Marca.espacioM), verticalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
            Text("Acuerdo", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(textoAcuerdo(f.acuerdo))
            f.saldo?.let { Text("Saldo del periodo: ${it.saldo.dinero()}") }
            f.propuesta?.let { p ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(Marca.espacioM), verticalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
                        Text("Propuesta de ${p.propuesta_por.nombre}", fontWeight = FontWeight.Bold)
                        Text(textoAcuerdo(p.datos))
                        p.nota?.let { Text(it) }
                        // Only the person the proposal is addressed to gets Accept and Reject;
                        // everyone else sees the waiting note. Both helpers get `ficha` so they
                        // can replace the detail.
                        if (p.colaborador.id == u.id) Row(horizontalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
                            Button({ scope.launch { aceptarPropuesta(estado, p, c.id, ficha) } }) { Text("Aceptar") }
                            OutlinedButton({ scope.launch { rechazarPropuesta(estado, p, c.id, ficha) } }) { Text("Rechazar") }
                        } else Text("Espera su respuesta.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
            // Managers may edit anyone's agreement except an owner's. `propio` tells the helper
            // the editor is changing their own agreement, and `listo` triggers a refetch of the
            // detail.
            if (u.gestion && c.rol != "dueno") EditarAcuerdo(estado, c, f.acuerdo, c.id == u.id) { recarga++ }
            val m = f.metricas
            Text("Este mes", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Marca.espacioS), verticalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
                Tarjeta("Ingresos", m.ingresos.dinero(), "${m.cobros} cobros")
                Tarjeta("Ticket promedio", m.ticket_promedio.dinero(), "propinas ${m.propinas_colab.dinero()}")
                Tarjeta("Clientas", "${m.clientas_periodo}", "${m.clientas_activas} activas · ${m.privadas} privadas")
                Tarjeta("Citas", "${m.citas.atendidas} de ${m.citas.total}", "${m.citas.canceladas} canceladas")
                // The attendance card appears only when the server sends a percentage; missing
                // incidents leave its subtitle empty.
                m.asistencia_pct?.let { Tarjeta("Asistencia", "${it.corto()}%", m.incidencias?.let(::textoIncidencias) ?: "") }
            }
            // The heading is drawn only when at least one upcoming appointment exists.
            if (f.proximas_citas.isNotEmpty()) Text("Próximas citas", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            f.proximas_citas.forEach { k ->
                Text("${fechaDe(k.inicio)} ${horaDe(k.inicio)} · ${listOfNotNull(k.servicio?.nombre, k.clienta?.nombre).joinToString(" · ")}")
            }
            // Replies are allowed for managers and for the person about themselves.
            BloqueReputacion(estado, c.id, u.gestion || c.id == u.id)
        }
    }
}

/** Cambiar el acuerdo: se guarda o queda como propuesta hasta que la persona la acepte. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun EditarAcuerdo(estado: EstadoApp, c: Colaborador, a: Acuerdo, propio: Boolean, listo: () -> Unit) {
    // Keyed on the agreement, so when a reload brings a new Acuerdo every field resets to its
    // values. Amounts are shown through corto, so 40.0 appears as "40".
    val tipo = remember(a) { mutableStateOf(a.tipo) }
    val periodo = remember(a) { mutableStateOf(a.periodo) }
    val comision = remember(a) { mutableStateOf(a.comision_pct.corto()) }
    val sueldo = remember(a) { mutableStateOf(a.sueldo.corto()) }
    val renta = remember(a) { mutableStateOf(a.renta.corto()) }
    val propina = remember(a) { mutableStateOf(a.propina_pct.corto()) }
    val cupo = remember(a) { mutableStateOf("${a.cupo_privadas}") }
    // Not keyed, so a message survives the reload triggered by `listo`.
    val aviso = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    Text("Cambiar acuerdo", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
        TIPOS.filterKeys { it != "dueno" }.forEach { (k, t) -> FilterChip(tipo.value == k, { tipo.value = k }, { Text(t) }) }
        PERIODOS.forEach { p -> FilterChip(periodo.value == p, { periodo.value = p }, { Text(p) }) }
    }
    Casilla(comision, "Comisión %", true)
    Casilla(sueldo, "Sueldo", true)
    Casilla(renta, "Renta", true)
    Casilla(propina, "Propinas para la persona %", true)
    Casilla(cupo, "Clientas privadas", true)
    Button({
        scope.launch {
            // Text fields are parsed back here. The people quota becomes null when blank or not an
            // integer; for example "3.5" gives null.
            val parcial = AcuerdoParcial(tipo.value, numero(comision.value), null, numero(sueldo.value), numero(renta.value), periodo.value,
                numero(propina.value), cupo.value.trim().toIntOrNull())
            // `listo` runs only after the helper returns, so the refetch sees what the helper
            // saved.
            editarColaboradorAviso(estado, c, parcial, propio, aviso); listo()
        }
    }, Modifier.fillMaxWidth()) { Text("Guardar acuerdo") }
    if (aviso.value.isNotEmpty()) Text(aviso.value, color = MaterialTheme.colorScheme.primary)
}

/** BloqueReputacion: promedio, calificaciones y la respuesta a cada una. */
@Composable
private fun BloqueReputacion(estado: EstadoApp, id: Int, puedeResponder: Boolean) {
    var datos by remember { mutableStateOf<RespReputacion?>(null) }
    // The rating whose reply box is open; comparing ids keeps at most one box open at a time.
    val enviando = remember { mutableStateOf<Calificacion?>(null) }
    val recarga = remember { mutableStateOf(0) }
    val texto = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Load failures are ignored, and while `datos` is null the whole block draws nothing.
    LaunchedEffect(recarga.value) { runCatching { estado.api.reputacion(id) }.onSuccess { datos = it } }
    val d = datos ?: return
    val r = d.reputacion
    Text("Calificaciones", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    // A missing average shows the empty-state text. Exactly 1 rating picks the singular word.
    Text(r.promedio?.let { "★ ${it.corto()} · ${r.total} ${if (r.total == 1) "calificación" else "calificaciones"}" } ?: "Aún sin calificaciones.")
    d.calificaciones.forEach { k ->
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(Marca.espacioM), verticalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
                Text("★".repeat(k.estrellas) + " · ${k.clienta ?: "Anónima"} · ${fechaDe(k.creado)}", fontWeight = FontWeight.Bold)
                k.comentario?.let { Text(it) }
                k.respuesta?.let { Text("Respuesta: $it", color = MaterialTheme.colorScheme.primary) }
                // The reply option appears only for unanswered ratings and when the viewer is
                // allowed to reply.
                if (k.respuesta == null && puedeResponder) {
                    if (enviando.value?.id == k.id) {
                        Casilla(texto, "Tu respuesta")
                        // Disabled while the text is blank. The trimmed text, `enviando` and
                        // `recarga` go to the helper, so it can close the box and trigger a
                        // refetch.
                        Button({ scope.launch { responder(estado, k, texto.value.trim(), enviando, recarga) } }, enabled = texto.value.isNotBlank()) { Text("Publicar") }
                    } else TextButton({ texto.value = ""; enviando.value = k }) { Text("Responder") }
                }
            }
        }
    }
}
