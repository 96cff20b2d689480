package com.galtetra.app

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.Triple
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.Serializable

/** Resumen financiero. */
@Serializable
data class Finanzas(
    val ingresos: Double,
    val cobros: Int,
    val propinas: Double,
    val comisiones: Double,
    val sueldos: Double,
    val gastos: Double,
    val utilidad: Double,
    val por_pagar_colaboradores: Double,
    val renta_por_cobrar: Double = 0.0,
    val colaboradores: List<FinColab> = emptyList(),
    val cobrado_directo: Double = 0.0,
    val por_cobrar_colaboradores: Double = 0.0,
    val cargos_colaboradoras: Double = 0.0,
    val ajustes: Double = 0.0,
    val insumos_estimados: Double = 0.0,
    val gastos_por_categoria: List<CatTotal> = emptyList(),
    val por_metodo: List<TotalMetodo> = emptyList()
)

private val MESES = listOf("ene", "feb", "mar", "abr", "may", "jun", "jul", "ago", "sep", "oct", "nov", "dic")

private fun hoyLocal(): LocalDate = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date

/** Fecha ISO como "día mes"; si no se puede leer, devuelve el texto tal cual. */
private fun fechaCorta(iso: String): String {
    val d = runCatching { LocalDate.parse(iso) }.getOrElse { return iso }
    return "${d.dayOfMonth} ${MESES[d.monthNumber - 1]}"
}

private fun rango(desde: String, hasta: String): String {
    val d = fechaCorta(desde)
    // A one-day range reads as a single date.
    return if (desde == hasta) "el $d" else "del $d al ${fechaCorta(hasta)}"
}

/**
 * Returns null when the earlier value is zero or negative, so no percentage is shown instead of
 * dividing by zero. Example: 150 against 100 gives 50, and 90 against 120 gives -25.
 */
private fun cambioPct(hoy: Double, antes: Double): Int? =
    if (antes > 0) ((hoy - antes) / antes * 100).roundToInt() else null

private fun periodos(): List<PeriodoFin> {
    val hoy = hoyLocal()
    val inicioMes = LocalDate(hoy.year, hoy.monthNumber, 1)
    val inicioMesPasado = inicioMes.minus(1, DateTimeUnit.MONTH)
    return listOf(
        PeriodoFin("Este mes", inicioMes.toString(), hoy.toString()),
        PeriodoFin("Mes pasado", inicioMesPasado.toString(),
            inicioMes.minus(1, DateTimeUnit.DAY).toString()),
        PeriodoFin("Últimos 7 días", hoy.minus(6, DateTimeUnit.DAY).toString(), hoy.toString()),
        PeriodoFin("Este año", LocalDate(hoy.year, 1, 1).toString(), hoy.toString()),
    )
}

@Composable
private fun SelectorPeriodo(actual: PeriodoFin, elegir: (PeriodoFin) -> Unit) {
    Row(
        Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = Marca.espacioM),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        periodos().forEach { p ->
            FilterChip(
                selected = p.nombre == actual.nombre,
                onClick = { elegir(p) },
                label = { Text(p.nombre) },
            )
        }
    }
}

/** Flecha de variación. [subirEsBueno] invierte el color. */
@Composable
private fun Cambio(pct: Int?, subirEsBueno: Boolean = true) {
    if (pct == null) return
    // A zero change counts as good, but it is drawn in the neutral color below.
    val bueno = pct == 0 || (pct > 0) == subirEsBueno
    val texto = when {
        pct > 0 -> "▲ ${pct}%"
        pct < 0 -> "▼ ${abs(pct)}%"
        else -> "= 0%"
    }
    Text(
        texto,
        color = when {
            pct == 0 -> MaterialTheme.colorScheme.onSurfaceVariant
            bueno -> Color(0xFF1E8E5A)
            else -> MaterialTheme.colorScheme.error
        },
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.Bold,
    )
}

// Bar chart: lists each labelled amount as a row with a proportional bar,
// or shows a message when the list is empty.
@Composable
private fun Barras(filas: List<Triple<String, Double, String?>>, vacio: String) {
    // The early return is required because maxOf throws on an empty list.
    if (filas.isEmpty()) {
        Text(vacio, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        return
    }
    // The floor of 1.0 keeps the division below from ever dividing by zero. If every amount is
    // zero or negative, bars scale against 1.0 instead of the largest amount.
    val max = filas.maxOf { it.second }.coerceAtLeast(1.0)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        filas.forEach { (label, valor, sub) ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    // The secondary label appears only when it is non-null.
                    sub?.let { Text(it, modifier = Modifier.padding(end = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
                    Text(dinero(valor), fontWeight = FontWeight.Bold)
                }
                Box(Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(99.dp)).background(MaterialTheme.colorScheme.surfaceVariant)) {
                    // Each bar's width is its amount over the largest. For example, 50 against 200
                    // fills 0.25. Clamping keeps zero or negative amounts as a visible 2% sliver
                    // and never lets a bar exceed its track.
                    Box(
                        Modifier.fillMaxWidth((valor / max).toFloat().coerceIn(0.02f, 1f)).fillMaxHeight()
                            .clip(RoundedCornerShape(99.dp)).background(MaterialTheme.colorScheme.primary),
                    )
                }
            }
        }
    }
}

// Finance screen: loads the data for the chosen period and shows the period
// selector, the tabs, the business-expense form and the team payment form.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PantallaFinanzas(estado: EstadoApp) {
    // Without a user nothing is drawn.
    val usuario = estado.usuario ?: return
    // The "Equipo" tab and team data are offered only when `bloqueo("equipo")` returns null.
    val equipo = usuario.bloqueo("equipo") == null
    val tabs = listOf("Resumen", "Lo que entró", "Gastos") +
        (if (equipo) listOf("Equipo") else emptyList())
    var tab by rememberSaveable { mutableStateOf(0) }
    var periodo by remember { mutableStateOf(periodos().first()) }
    val prueba = estado.finanzasPrueba
    var finanzas by remember { mutableStateOf(prueba?.first) }
    var detalle by remember { mutableStateOf(prueba?.second) }
    var gastos by remember { mutableStateOf(prueba?.third ?: emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    // This counter is only a key for the load effect; its value has no other meaning.
    var recarga by remember { mutableStateOf(0) }
    var mostrarGasto by remember { mutableStateOf(false) }
    var pagarA by remember { mutableStateOf<FinColab?>(null) }
    val scope = rememberCoroutineScope()

    // Test data, when present, replaces loading from the API.
    val cargar = remember(prueba, estado) {
        suspend carga@{
            // With test data present nothing is ever fetched, and `error` keeps its last value.
            if (prueba != null) return@carga
            error = null
            try {
                // The three calls run in order; if one throws, the values already set stay and
                // `error` is set.
                finanzas = estado.api.finanzas(periodo.desde, periodo.hasta)
                detalle = estado.api.finanzasDetalle(periodo.desde, periodo.hasta)
                gastos = estado.api.gastos(periodo.desde, periodo.hasta)
            } catch (e: Throwable) {
                error = e.mensajeDeError()
            }
        }
    }
    // Reruns the load whenever the period changes or `recarga` is bumped after a save or delete.
    LaunchedEffect(recarga, periodo) {
        cargar()
    }

    Column(Modifier.fillMaxSize()) {
        Titulo(
            "Finanzas",
            rango(periodo.desde, periodo.hasta).replaceFirstChar { it.uppercase() },
            volver = remember(estado) { { estado.subMas = null } },
        )
        SelectorPeriodo(periodo, elegir = remember { { p: PeriodoFin ->
            periodo = p
            // Clearing these shows the loading view until the new period's data arrives.
            finanzas = null
            detalle = null
        } })

        // A restored tab index can point past the last tab when "Equipo" is absent, so it is
        // clamped for the tab row. For example, tab 3 with three tabs becomes 2.
        val tabIdx = tab.coerceAtMost(tabs.lastIndex)
        PrimaryScrollableTabRow(
            selectedTabIndex = tabIdx,
            edgePadding = Marca.espacioM,
        ) {
            tabs.forEachIndexed { i, titulo ->
                Tab(
                    selected = tab == i,
                    onClick = remember(i) { { tab = i } },
                    text = { Text(titulo, fontWeight = FontWeight.SemiBold) },
                )
            }
        }

        val f = finanzas
        val d = detalle
        if (f != null && d != null) {
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(Marca.espacioM),
                verticalArrangement = Arrangement.spacedBy(Marca.espacioS),
            ) {
                // Content is picked by title, not index, so it is unaffected by the optional
                // "Equipo" tab; an out-of-range tab falls to the Resumen branch.
                when (tabs.getOrNull(tab)) {
                    "Lo que entró" -> LoQueEntro(f, d)
                    "Equipo" -> EquipoTab(f, onPagar = remember { { c: FinColab -> pagarA = c } })
                    "Gastos" -> {
                        GastosNegocioTab(
                            finanzas = f,
                            gastos = gastos,
                            nuevo = remember { { mostrarGasto = true } },
                            borrar = remember(scope, estado) {
                                { id: Int ->
                                    error = null
                                    scope.launch {
                                        try {
                                            estado.api.borrarGasto(id)
                                            // Reloads only after a successful delete; a failure
                                            // just sets `error`.
                                            recarga++
                                        } catch (e: Throwable) {
                                            error = e.mensajeDeError()
                                        }
                                    }
                                }
                            },
                        )
                    }
                    else -> Resumen(
                        estado, f, d, conEquipo = equipo,
                        nuevoGasto = remember { { mostrarGasto = true } },
                        misGastos = remember(estado) { { abrirFuncion(estado, "mis_gastos") } },
                    )
                }
                Spacer(Modifier.height(Marca.espacioL))
            }
        } else {
            // Shown while either `finanzas` or `detalle` is null, with any load error.
            Cargando(error)
        }
    }

    if (mostrarGasto) {
        HojaMonto(
            titulo = "Gasto del negocio",
            conceptos = listOf("Renta del local", "Insumos", "Luz y agua", "Internet y teléfono", "Publicidad", "Otros"),
            conceptoLibre = true,
            onCancelar = remember { { mostrarGasto = false } },
            onGuardar = remember(estado) {
                { concepto, nota, monto ->
                    val desc = nota.ifBlank { concepto }
                    estado.api.crearGasto(NuevoGasto(concepto, desc, monto))
                    mostrarGasto = false
                    // If `crearGasto` throws, these lines are skipped, so the sheet stays open and
                    // nothing reloads.
                    recarga++
                }
            },
        )
    }
    pagarA?.let { c ->
        HojaMonto(
            titulo = "Pago a ${c.nombre.substringBefore(' ')}",
            conceptos = listOf("comision", "sueldo", "propinas", "ajuste", "renta_recibida"),
            conceptoLibre = false,
            prefill = c.saldo,
            onCancelar = remember { { pagarA = null } },
            onGuardar = remember(estado, c) {
                { concepto, _, monto ->
                    estado.api.crearPago(NuevoPago(c.id, concepto, monto))
                    // Closes the sheet and reloads only after the payment call returns normally.
                    pagarA = null
                    recarga++
                }
            },
        )
    }
}

// Used here, declared in other parts:
//   private fun rango(desde: String, hasta: String): String
//   private fun Seccion(s: String, contenido: @Composable ColumnScope.() -> Unit)
//   @Composable internal fun resumenTarjetas(detalle: FinDetalle, entradas: Double, salidas: Double, utilidad: Double, colorUtilidad: Color, tarjeta: ColumnScope)
//   @Composable internal fun resumenContra(detalle: FinDetalle, anterior: CifrasPeriodo, seccion: ColumnScope)
//   @Composable internal fun resumenNegocio(detalle: FinDetalle, utilidad: Double, colorUtilidad: Color, misGastos: () -> Unit, seccion: ColumnScope)
//   @Composable internal fun resumenCalculo(finanzas: Finanzas, conEquipo: Boolean, seccion: ColumnScope)

@Composable
private fun Resumen(app: EstadoApp, f: Finanzas, d: FinDetalle, conEquipo: Boolean, nuevoGasto: () -> Unit, misGastos: () -> Unit) {
    // Todo lo que sale: comisiones, sueldos, ajustes y gastos del negocio
    val salidas = f.comisiones + f.sueldos + f.ajustes + f.gastos
    // Money in counts charges to collaborators as well as service income.
    val entradas = f.ingresos + f.cargos_colaboradoras
    // Profit is read from f as given, not computed as entradas minus salidas, so "Te quedó" shows
    // f.utilidad even if the two totals differ.
    val utilidad = f.utilidad
    // The same green goes to resumenTarjetas and resumenNegocio, so profit looks alike in both.
    val verde = Color(0xFF1E8E5A)

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
    ) {
        // Passing the card's ColumnScope lets resumenTarjetas lay out inside this card's column.
        resumenTarjetas(d, entradas, salidas, utilidad, verde, this)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
        // Both cards take weight 1f, so each row splits evenly in two.
        Tarjeta("Entró", dinero(entradas), "${f.cobros} cobros", Modifier.weight(1f))
        Tarjeta("Salió", dinero(salidas), if (conEquipo) "gastos y equipo" else "gastos", Modifier.weight(1f))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
        Tarjeta("Te quedó", dinero(utilidad), "la utilidad", Modifier.weight(1f))
        Tarjeta("Cobro promedio", dinero(d.actual.ticket_promedio), "por servicio", Modifier.weight(1f))
    }
    OutlinedButton(nuevoGasto, Modifier.fillMaxWidth()) {
        Text("Nuevo gasto")
    }
    val anterior = d.anterior
    // The header shows the previous period's range being compared against.
    Seccion("Contra " + rango(anterior.desde, anterior.hasta)) {
        resumenContra(d, anterior, this)
    }
    Seccion("Tu negocio y tu casa") {
        resumenNegocio(d, utilidad, verde, misGastos, this)
    }
    Seccion("¿Cómo se calcula?") {
        resumenCalculo(f, conEquipo, this)
    }
}

// The pieces of the Resumen tab: the headline card, the comparison and "Tu negocio y tu casa".
@Composable
internal fun resumenTarjetas(detalle: FinDetalle, ingresos: Double, gastos: Double, resultado: Double, colorNormal: Color, tarjeta: ColumnScope) {
    with(tarjeta) {
        Column(
            Modifier.padding(Marca.espacioM),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Cuánto entró, cuánto salió y lo que quedó en el periodo.
            Text(
                "${rango(detalle.actual.desde, detalle.actual.hasta)
                    .replaceFirstChar { it.uppercase() }} entraron ${dinero(ingresos)} y salieron ${dinero(gastos)}.",
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                if (resultado >= 0) "A tu negocio le quedaron ${dinero(resultado)}."
                else "Te faltaron ${dinero(-resultado)}.",
                style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.ExtraBold,
                color = if (resultado < 0) MaterialTheme.colorScheme.error else colorNormal,
            )
            // When ingresos is 0, tasa is set to 0 because 0/0 gives NaN and roundToInt would
            // throw. Example: 2000 in and 1500 out leaves 500, so tasa is 25.
            val tasa = if (ingresos > 0)
                (resultado / ingresos * 100).roundToInt() else 0
            Text(
                when {
                    resultado > 0 -> "Vas bien: por cada $100 que entraron te quedaron $${tasa}."
                    // Only an exact 0.0 reaches this branch; any small leftover of either sign
                    // goes to the other two.
                    resultado == 0.0 -> "Quedaste tablas: lo que entró alcanzó justo para lo que salió."
                    else -> "Ojo: salió más de lo que entró. Revisa en Gastos en qué se fue."
                },
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
internal fun resumenContra(detalle: FinDetalle, periodo: CifrasPeriodo, seccion: ColumnScope) {
    with(seccion) {
        Linea(
            "Cobrado en caja", dinero(detalle.actual.ingresos),
            extra = { Cambio(cambioPct(detalle.actual.ingresos, periodo.ingresos)) },
        )
        Linea("Cobros", detalle.actual.cobros.toString(),
            extra = { Cambio(cambioPct(detalle.actual.cobros.toDouble(), periodo.cobros.toDouble())) })
        Linea("Gastos del negocio", dinero(detalle.actual.gastos),
            extra = { Cambio(cambioPct(detalle.actual.gastos, periodo.gastos), false) })
        Nota(when {
            detalle.actual.ingresos > periodo.ingresos ->
                "Entró más que en el periodo anterior (${dinero(periodo.ingresos)})."
            detalle.actual.ingresos < periodo.ingresos ->
                "Entró menos que en el periodo anterior (${dinero(periodo.ingresos)}): mira en «Lo que entró» qué servicios bajaron."
            else -> "Entró lo mismo que en el periodo anterior."
        })
    }
}

@Composable
internal fun resumenNegocio(detalle: FinDetalle, resultado: Double, colorNormal: Color, alMisGastos: () -> Unit, seccion: ColumnScope) {
    with(seccion) {
        val misGastos = detalle.mis_gastos
        // Only null shows the note; a zero amount still shows the breakdown.
        if (misGastos == null) {
            Nota("Muy pronto: en Mis gastos anotas tus gastos personales (renta de tu casa, comida, escuela) y aquí ves cuánto te sobra de verdad.")
        } else {
            Linea("Tu negocio te dejó", dinero(resultado))
            // The amount is printed positive with a minus sign in front, since it is subtracted
            // below.
            Linea("Tus gastos personales", "\u2212 ${dinero(misGastos)}")
            HorizontalDivider()
            // Lo que deja el negocio menos los gastos personales.
            val restante = resultado - misGastos
            // Zero counts as money left over. Example: 500 from the business minus 700 personal
            // gives −200, shown as "Te faltaron" 200.
            val etiqueta = if (restante >= 0) "Te sobraron" else "Te faltaron"
            val monto = dinero(abs(restante))
            Linea(
                etiqueta, monto, true,
                if (restante < 0) MaterialTheme.colorScheme.error else colorNormal,
            )
            TextButton(onClick = alMisGastos) {
                // Zero or less is treated as nothing recorded yet.
                Text(if (misGastos > 0) "Ver Mis gastos" else "Anotar mis gastos personales")
            }
        }
    }
}

private val DIAS = listOf(
    "lunes", "martes", "miércoles", "jueves", "viernes", "sábado", "domingo"
)

private val NOMBRES_METODO = mapOf(
    "efectivo" to "Efectivo", "tarjeta" to "Tarjeta",
    "transferencia" to "Transferencia", "mercadopago" to "Mercado Pago",
)

/** Notas que explican cómo se calcula el resumen. */
@Composable
internal fun resumenCalculo(f: Finanzas, esDueña: Boolean, seccion: ColumnScope) {
    Nota(
        "Entró: lo que cobraste" +
            (if (f.cargos_colaboradoras > 0.0) ", más la renta o cuotas de independientes" else "") +
            ". Las propinas son de quien atiende y no cuentan."
    )
    Nota("Salió: los gastos del negocio que anotas" +
        (if (esDueña) ", más comisiones, sueldos, bonos y descuentos del equipo" else "") + ".")
    Nota(
        "Te quedó: lo que entró menos lo que salió. Cobro promedio: lo que entró " +
            "entre el número de cobros; si sube, cada clienta te deja más."
    )
}

@Composable
private fun LoQueEntro(finanzas: Finanzas, detalle: FinDetalle) {
    Seccion("Por servicio") {
        Barras(
            detalle.por_servicio.map { Triple(it.nombre, it.total, "${it.cobros}×") },
            "Sin cobros en el periodo.",
        )
        detalle.por_servicio.firstOrNull()?.let {
            Nota("Tu servicio que más deja es ${it.nombre}.")
        }
    }
    Seccion("Cómo te pagaron") {
        Barras(
            finanzas.por_metodo.map { Triple(NOMBRES_METODO[it.metodo] ?: it.metodo, it.total, null) },
            "Sin cobros en el periodo.",
        )
        if (finanzas.propinas > 0.0) {
            Nota(
                "Incluye ${dinero(finanzas.propinas)} de propinas, " +
                    "que son de quien atiende."
            )
        }
    }
    Seccion("Día por día") {
        if (detalle.por_dia.isEmpty()) {
            Nota("Sin cobros en el periodo.")
        } else {
            // Raising the peak to at least 1.0 avoids dividing by zero when every daily total is
            // 0.
            val tope = detalle.por_dia.maxOf { it.total }.coerceAtLeast(1.0)
            val color = MaterialTheme.colorScheme.primary
            Row(
                Modifier.fillMaxWidth().height(120.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                detalle.por_dia.forEach { d ->
                    Box(
                        Modifier
                            .weight(1f)
                            .fillMaxHeight(
                                ((d.total / tope).toFloat()).coerceIn(0.02f, 1f)
                            )
                            .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp))
                            .background(color),
                    )
                }
            }
            // Suma lo cobrado por día de la semana; las fechas que no se pueden leer se omiten.
            val porDiaSemana = DoubleArray(7)
            detalle.por_dia.forEach {
                runCatching {
                    // isoDayNumber runs 1 (Monday) to 7 (Sunday), so subtracting 1 gives indices 0
                    // to 6 that match the order of DIAS. A date that fails to parse throws, and
                    // runCatching skips that entry.
                    val i = LocalDate.parse(it.dia).dayOfWeek.isoDayNumber - 1
                    porDiaSemana[i] = porDiaSemana[i] + it.total
                }
            }
            // Ties, and the case where every date failed to parse, resolve to the first maximum,
            // so an all-zero week reports "lunes". The array always has 7 slots, so the fallback
            // never runs.
            val mejor = porDiaSemana.indices.maxByOrNull { porDiaSemana[it] } ?: 0
            // This is a single date, while mejor is a weekday summed across the period, so the two
            // can differ.
            val mejorDia = detalle.por_dia.maxByOrNull { it.total }
            Nota(
                "Tu día más fuerte es el " + DIAS[mejor] + "." +
                    (mejorDia?.let {
                        " El mejor día del periodo fue el ${fechaCorta(it.dia)} " +
                            "con ${dinero(it.total)}."
                    } ?: "")
            )
        }
    }
}

// Expenses tab of the business finances screen: the total spent, the spending per
// category, and the list of noted expenses, each with a button to delete it.
@Composable
private fun GastosNegocioTab(
    finanzas: Finanzas,
    gastos: List<GastoNegocio>,
    nuevo: () -> Unit,
    borrar: (Int) -> Unit
) {
    Button(
        onClick = nuevo,
        modifier = Modifier.fillMaxWidth().height(48.dp)
    ) {
        // No content description, since the button's text already labels it.
        Icon(Icons.Filled.Add, null)
        Spacer(Modifier.width(6.dp))
        Text("Anotar un gasto")
    }
    Seccion("En qué se fue: ${finanzas.gastos.dinero()}") {
        Barras(
            finanzas.gastos_por_categoria.map { Triple(it.categoria, it.total, null) },
            "Sin gastos en el periodo. Anota la renta del local, la luz, tu material y la publicidad para saber cuánto te queda de verdad."
        )
        // Estimated supplies cost appears only as a separate note, not as a bar, and is hidden
        // when zero or negative.
        if (finanzas.insumos_estimados > 0) {
            Nota(
                "Además, el material que usaste en los servicios cuesta aprox. ${finanzas.insumos_estimados.dinero()}."
            )
        }
        Nota("¿Es de tu casa? Anótalo en Mis gastos para no mezclarlo con el negocio.")
    }
    // With no expenses the whole section is left out instead of showing an empty header.
    if (gastos.isNotEmpty()) {
        Seccion("Gastos anotados") {
            gastos.forEach { gasto ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Weight 1f takes the leftover width, pushing the amount and delete button to
                    // the row's end.
                    Column(Modifier.weight(1f)) {
                        Text(gasto.concepto, fontWeight = FontWeight.SemiBold)
                        Nota("${fechaCorta(gasto.fecha)} · ${gasto.categoria}")
                    }
                    Text(gasto.monto.dinero(), fontWeight = FontWeight.Bold)
                    // Passes the expense's id rather than its position, so the right record is
                    // deleted even if the list is reordered or filtered.
                    IconButton(onClick = { borrar(gasto.id) }) {
                        Icon(Icons.Filled.Delete, "Borrar gasto")
                    }
                }
            }
        }
    }
}

// --- Pestaña Equipo --------------------------------------------------------

@Composable
private fun EquipoTab(finanzas: Finanzas, onPagar: (FinColab) -> Unit) {
    Text("Por pagar al equipo: ${dinero(finanzas.por_pagar_colaboradores)}",
        fontWeight = FontWeight.SemiBold)
    Nota("Saldo acumulado a hoy: lo que le toca a cada quien menos lo ya pagado.")
    // The line appears only when the amount is positive, so zero or negative totals show nothing.
    if (finanzas.por_cobrar_colaboradores > 0) {
        Text("Por cobrar a independientes: " +
            dinero(finanzas.por_cobrar_colaboradores),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold)
    }
    // Shown only for a positive total, so that money is not read as salon income.
    if (finanzas.cobrado_directo > 0) {
        Nota("Las independientes cobraron directo ${dinero(finanzas.cobrado_directo)}: es de ellas, no del salón.")
    }
    for (colab in finanzas.colaboradores) {
        Card(Modifier.fillMaxWidth()) {
            Row(Modifier.padding(Marca.espacioM), verticalAlignment = Alignment.CenterVertically) {
                Avatar(colab.foto, colab.nombre, 36.dp)
                Spacer(Modifier.width(Marca.espacioS))
                // Weight 1f gives the name column the leftover width, which keeps the balance
                // column at the right edge.
                Column(Modifier.weight(1f)) {
                    Text(colab.nombre, fontWeight = FontWeight.SemiBold)
                    // The adjustment suffix is added only when ajustes is not exactly 0.0. Its
                    // sign picks the label and abs() drops the minus, so -150.0 shows " · desc. "
                    // followed by dinero(150.0).
                    Nota(
                        "Le toca ${dinero(colab.devengado)} · pagado ${dinero(colab.pagado)}" +
                        if (colab.ajustes == 0.0) "" else
                            " · ${if (colab.ajustes < 0) "desc." else "bono"} " +
                            dinero(abs(colab.ajustes))
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    // A negative balance means the collaborator owes the salon
                    Text(
                        if (colab.saldo < 0) "Te debe ${dinero(-colab.saldo)}"
                        else dinero(colab.saldo),
                        fontWeight = FontWeight.ExtraBold,
                        color = if (colab.saldo < 0) MaterialTheme.colorScheme.error
                                else MaterialTheme.colorScheme.onSurface
                    )
                    TextButton({ onPagar(colab) }) { Text("Pagar") }
                }
            }
        }
    }
}

// ---------------------------------- Mis gastos ----------------------------------

@Composable
fun PantallaMisGastos(estado: EstadoApp) {
    var periodo by remember { mutableStateOf(periodos().first()) }
    // Seeding with test data lets the screen render before, or without, any API call.
    var data by remember { mutableStateOf(estado.misGastosPrueba) }
    var error by remember { mutableStateOf<String?>(null) }
    var pronto by remember { mutableStateOf(false) }
    var recarga by remember { mutableStateOf(0) }
    var verGasto by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Runs again whenever recarga or periodo changes, so incrementing recarga after a create or
    // delete reloads the list for the current period.
    LaunchedEffect(recarga, periodo) {
        // Con datos de prueba no se consulta la API.
        if (estado.misGastosPrueba != null) return@LaunchedEffect
        error = null
        runCatching { estado.api.misGastos(periodo.desde, periodo.hasta) }
            .onSuccess { data = it }
            .onFailure {
                // This error code means the feature is not ready yet. It switches the screen to a
                // notice instead of showing an error message.
                if ((it as? ErrorApi)?.codigo == "mis_gastos_pronto") pronto = true
                else error = mensajeDeError(it)
            }
    }

    Column(Modifier.fillMaxSize()) {
        Titulo("Mis gastos", "Lo de tu casa, aparte del negocio. Solo tú lo ves.") { estado.subMas = null }

        if (pronto) {
            Column(Modifier.padding(Marca.espacioM)) {
                Nota("Estamos terminando de prepararlo. Muy pronto vas a poder anotar aquí tus gastos.")
            }
            return@Column
        }

        // Clearing data shows the loading state until the new period's request finishes, so old
        // figures are never shown under a new period.
        SelectorPeriodo(periodo) { periodo = it; data = null }

        val mg = data
        if (mg == null) {
            Cargando(error); return@Column
        }

        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(Marca.espacioM),
            verticalArrangement = Arrangement.spacedBy(Marca.espacioS)
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
                Tarjeta("Gastaste", dinero(mg.total), "${mg.gastos.size} ${if (mg.gastos.size == 1) "gasto" else "gastos"}", Modifier.weight(1f))
                // coerceAtLeast(1) prevents division by zero when the period has 0 days. For
                // example, a total of 3000 over 30 days shows 100.
                Tarjeta("Al día", dinero(mg.total / mg.periodo.dias.coerceAtLeast(1)), "en promedio", Modifier.weight(1f))
            }

            Button(onClick = { verGasto = true }, modifier = Modifier.fillMaxWidth().height(48.dp)) {
                IcoMas(Marca.blanco)
            }

            Seccion("En qué se te va") {
                Barras(mg.por_categoria.map { Triple(it.categoria, it.total, null) },
                    "Anota tu primer gasto: la renta de tu casa, el súper, la escuela… Así sabes cuánto te sobra de verdad.")
                if (estado.usuario?.tiene("finanzas") == true)
                    TextButton(onClick = { abrirFuncion(estado, "finanzas") }) { Text("Ver resumen del negocio") }
            }

            if (mg.gastos.isNotEmpty()) {
                Seccion("Tus gastos") {
                    mg.gastos.forEach { g ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                // The concepto becomes the title only when it differs from the
                                // categoria. The line below then adds the categoria, so the same
                                // word never appears twice.
                                Text(if (g.concepto != g.categoria) g.concepto else g.categoria, fontWeight = FontWeight.SemiBold)
                                Nota(fechaCorta(g.fecha) + if (g.concepto != g.categoria) " · ${g.categoria}" else "")
                            }
                            Text(dinero(g.monto), fontWeight = FontWeight.Bold)
                            IconButton(onClick = {
                                scope.launch {
                                    // On success, recarga++ reloads the list and totals from the
                                    // API instead of removing the row locally.
                                    runCatching { estado.api.borrarMiGasto(g.id) }
                                        .onSuccess { recarga++ }
                                        .onFailure { error = mensajeDeError(it) }
                                }
                            }) { IcoX(Marca.crema.copy(alpha = 0.7f)) }
                        }
                    }
                }
            }
            Spacer(Modifier.height(Marca.espacioL))
        }

        // Hoja para anotar un gasto personal nuevo.
        val categorias = data?.categorias.orEmpty()
        // The sheet opens only once categories have arrived with the data, since it needs options
        // to choose from.
        if (verGasto && categorias.isNotEmpty()) {
            HojaMonto(
                titulo = "Gasto personal",
                opciones = categorias,
                conConcepto = true,
                onDismiss = { verGasto = false }
            ) { concepto, categoria, monto ->
                estado.api.crearMiGasto(NuevoMiGasto(concepto, categoria, monto))
                // These lines run only after crearMiGasto returns. If it throws, the sheet stays
                // open and nothing reloads.
                verGasto = false
                recarga++
            }
        }
    }
}

// Accessors for remembered screen state and the coroutine launcher used by Mis Gastos.

private fun readPeriodo(state: MutableState<PeriodoFin>): PeriodoFin {
    return state.value
}

private fun writePeriodo(state: MutableState<PeriodoFin>, fin: PeriodoFin) {
    // Assigning value notifies Compose, so composables that read this state recompose with the new
    // period.
    state.value = fin
}

private fun readGastos(state: MutableState<MisGastos>): MisGastos {
    return state.value
}

private fun writeGastos(state: MutableState<MisGastos>, gastos: MisGastos) {
    state.value = gastos
}

internal fun writeTexto(state: MutableState<String>, texto: String) {
    state.value = texto
}

private fun readTexto(state: MutableState<String>): String {
    return state.value
}

private fun readFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

internal fun readIndex(state: MutableState<Int>): Int {
    return state.value
}

/**
 * The index is stored as given, with no bounds check.
 */
internal fun writeIndex(state: MutableState<Int>, pickerIndex: Int) {
    state.value = pickerIndex
}

private fun readOtroFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeOtroFlag(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

private fun lanzarPago(
    scope: CoroutineScope,
    app: EstadoApp,
    g: MiGasto,
    pagando: MutableState<String?>,
    msg: MutableState<String>
) {
    // The payment runs in the caller's scope, so this returns before it finishes and is cancelled
    // with that scope. The Job is dropped, so pagando and msg are the only way results reach the
    // screen.
    scope.launch { misGastosPago(app, g, pagando, msg) }
}

/** Borra el gasto personal [g]: [pagando] guarda su id mientras tanto, y un fallo deja el mensaje en [msg]. */
private suspend fun misGastosPago(app: EstadoApp, g: MiGasto, pagando: MutableState<String?>, msg: MutableState<String>) {
    pagando.value = g.id.toString()
    try {
        app.api.borrarMiGasto(g.id)
        msg.value = ""
    } catch (e: Throwable) {
        msg.value = mensajeDeError(e)
    } finally {
        pagando.value = null
    }
}

// State setters used by PantallaFinanzas.

private fun writePeriodoFinanzas(state: MutableState<PeriodoFin>, fin: PeriodoFin) {
    state.value = fin
}

private fun writeFinanzas(state: MutableState<Finanzas>, finanzas: Finanzas) {
    state.value = finanzas
}

private fun writeDetalle(state: MutableState<FinDetalle>, detalle: FinDetalle) {
    state.value = detalle
}

private fun writeGastosNegocio(state: MutableState<List<GastoNegocio>>, lista: List<GastoNegocio>) {
    state.value = lista
}

internal fun writeTextoFinanzas(state: MutableState<String>, texto: String) {
    state.value = texto
}

private fun writeColab(state: MutableState<FinColab>, colab: FinColab) {
    state.value = colab
}
