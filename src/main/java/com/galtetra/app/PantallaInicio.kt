/*
 * Draws the home dashboard from the Inicio data kept in estado.inicio, and fetches that data only
 * while it is missing. PantallaInicio shows the greeting, the charge and agenda shortcuts, and
 * then either the loading placeholder or PanelInicio. PanelInicio renders the pending notices,
 * income cards and lists, skipping any block whose data is null or empty.
 */
package com.galtetra.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/** Inicio: el día y el mes de un vistazo (GET /inicio, guardado en estado.inicio). */
@Composable
fun PantallaInicio(estado: EstadoApp) {
    // Without a user nothing is drawn.
    val u = estado.usuario ?: return
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on whether inicio is null, so setting estado.inicio back to null starts a new fetch,
    // while a cached value is reused with no request.
    LaunchedEffect(estado.inicio == null) {
        if (estado.inicio == null) runCatching { estado.api.inicio() }
            .onSuccess { estado.inicio = it; error = null }.onFailure { error = mensajeDeError(it) }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // Greets by the first word of the name; for example, "Ana María" becomes "Ana".
        Titulo("Hola, ${u.nombre.substringBefore(' ')}", u.salon?.nombre)
        Column(Modifier.padding(horizontal = Marca.espacioM).padding(bottom = Marca.espacioL), verticalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
                Button({ estado.abrirCobro() }, Modifier.weight(1f), content = ComposableSingletonsApp.`cobrarButton-21`)
                OutlinedButton({ estado.seccion = Seccion.Agenda }, Modifier.weight(1f), content = ComposableSingletonsApp.`agendaButton-22`)
            }
            val d = estado.inicio
            if (d == null) Cargando(error) else PanelInicio(estado, d)
        }
    }
}

@Composable
private fun PanelInicio(estado: EstadoApp, d: Inicio4) {
    val voz = estado.voz
    // Each notice appears only when its count is above zero, and a missing count is treated as 0.
    TarjetaMascota(estado)
    // Lo que espera respuesta: cada aviso abre su función.
    for ((n, texto, clave) in listOf(
        Triple(d.pendientesMios, "por resolver", "por_resolver"),
        Triple(d.preguntas_sin_leer ?: 0, "preguntas sin leer", "preguntas"),
        Triple(d.incidencias_pendientes ?: 0, "incidencias por aprobar", "incidencias"),
    )) if (n > 0) TextButton({ abrirFuncion(estado, clave) }) { Text("Tienes $n $texto") }
    Row(horizontalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
        d.hoy?.let { Tarjeta("Hoy", dinero(it.total), plural(it.cobros, "cobro"), Modifier.weight(1f)) }
        // The month card adds the percentage against last month only when the server sent it.
        d.mes?.let { Tarjeta("Este mes", dinero(it.total), plural(it.cobros, "cobro") + (d.mes_vs_pasado_pct?.let { p -> " · $p% vs. el pasado" } ?: ""), Modifier.weight(1f)) }
    }
    d.semana_actual?.let { s ->
        Tarjeta("Esta semana", dinero(s.total), plural(s.cobros, "cobro") + (s.vs_pasada_pct?.let { " · $it% vs. la pasada" } ?: ""), Modifier.fillMaxWidth())
    }
    d.semana?.let { l -> Seccion("Últimos 7 días") { l.forEach { Linea(it.etiqueta, dinero(it.total)) } } }
    d.por_metodo?.takeIf { it.isNotEmpty() }?.let { l -> Seccion("Por método, este mes") { l.forEach { Linea(nombreMetodo(it.metodo), dinero(it.total)) } } }
    Seccion("Citas de hoy") {
        if (d.citas_hoy.isEmpty()) Nota("No hay citas hoy.")
        // A missing client name falls back to voz.sinCli, and a missing service to "Cita".
        d.citas_hoy.forEach { c -> Linea("${horaDe(c.inicio)} ${c.clienta?.nombre ?: voz.sinCli}", c.servicio?.nombre ?: "Cita") }
    }
    d.ultimos_cobros?.takeIf { it.isNotEmpty() }?.let { l ->
        Seccion("Últimos cobros") { l.forEach { Linea("${it.concepto} · ${it.clienta?.nombre ?: voz.sinCli}", dinero(it.monto)) } }
    }
    // voz supplies the wording; with barberia set, the adjective for new clients switches to
    // "nuevos".
    Tarjeta(voz.clisM, "${d.clientas.total}", "${d.clientas.nuevas_mes} ${if (voz.barberia) "nuevos" else "nuevas"} este mes", Modifier.fillMaxWidth())
    // Birthdays drop the last space-separated word of the formatted date.
    if (d.cumpleanos.isNotEmpty()) Seccion("Cumpleaños esta semana") { d.cumpleanos.forEach { Linea(it.nombre, fechaDe(it.cumpleanos).substringBeforeLast(' ')) } }
    d.mis_metricas?.let { m ->
        Tarjeta("Lo tuyo este mes", dinero(m.ingresos), "${plural(m.cobros, "cobro")} · comisión ${dinero(m.comision)}", Modifier.fillMaxWidth())
    }
    // The team ranking is numbered from 1 in the order received.
    d.colaboradores?.takeIf { it.isNotEmpty() }?.let { l ->
        Seccion("Tu equipo este mes") { l.forEachIndexed { i, r -> Linea("${i + 1}. ${r.nombre} · ${plural(r.cobros, "cobro")}", dinero(r.ingresos)) } }
    }
    TarjetaPlan(estado)
}
