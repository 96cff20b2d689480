/*
 * Builds a per-year table of Mexican holidays and notable dates, memoized in a file-private map,
 * and shows it in Compose as a notice card for one day and as a monthly grid. festivosDe fills a
 * year's table once, using enesimo for nth-weekday rules and pascua for the Easter-based days, and
 * festivo looks up a single date in it. CalendarioMes keeps the shown month in remembered state
 * and resyncs it when the chosen day moves to another month. It loads per-day appointment counts
 * from estado.api for that month and the optional collaborator, colors each cell through
 * colorFestivo, and reports taps through elegir.
 */
package com.galtetra.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.DayOfWeek
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

/** Festividades oficiales, fechas fuertes y fechas culturales de México. Se calculan por año (las de Semana Santa
 *  a partir de la pascua) y se cachean por año al consultarse. */

private val cacheFestivos = mutableMapOf<Int, Map<LocalDate, List<Festivo>>>()

/** El n-ésimo día `dow` del mes indicado (ej. 3er lunes de marzo). */
private fun enesimo(y: Int, mes: Int, dow: DayOfWeek, n: Int): LocalDate {
    // Steps forward from the 1st until the weekday matches, which takes at most six steps, then
    // adds n-1 whole weeks. Example: March 2025 starts on a Saturday, so the first Monday is the
    // 3rd, and n=3 gives the 17th.
    var d = LocalDate(y, mes, 1)
    while (d.dayOfWeek != dow) d = d.plus(1, DateTimeUnit.DAY)
    return d.plus(7 * (n - 1), DateTimeUnit.DAY)
}

/** Domingo de Pascua (algoritmo gregoriano de Meeus). */
private fun pascua(y: Int): LocalDate {
    // All divisions are Int divisions, which truncate. Worked example for 2024: a=10, b=20, c=24,
    // h=4, l=5 and m=0, so the sum is 123. That gives month 123/31 = 3 and day 123%31+1 = 31,
    // which is March 31.
    val a = y % 19; val b = y / 100; val c = y % 100; val d = b / 4; val e = b % 4
    val f = (b + 8) / 25; val g = (b - f + 1) / 3
    val h = (19 * a + b - d - g + 15) % 30
    val i = c / 4; val k = c % 4
    val l = (32 + 2 * e + 2 * i - h - k) % 7
    val m = (a + 11 * h + 22 * l) / 451
    // The same sum gives both results: the quotient is the month (3 or 4) and the remainder plus
    // one is the day.
    val mes = (h + l - 7 * m + 114) / 31
    val dia = (h + l - 7 * m + 114) % 31 + 1
    return LocalDate(y, mes, dia)
}

/**
 * Indexed with monthNumber - 1, so index 0 is January.
 */
private val MESES_L = listOf("Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio",
    "Julio", "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre")

/**
 * getOrPut runs the builder only on the first request for a year; later calls return the stored
 * map, and nothing ever removes entries. p appends to a list per date, so one date can hold
 * several entries, kept in insertion order. That order matters because callers pick the first
 * entry for the card color and the cell label. The type strings "oficial", "fuerte" and "cultural"
 * are the values that colorFestivo and AvisoFestivo recognize.
 */
fun festivosDe(y: Int): Map<LocalDate, List<Festivo>> = cacheFestivos.getOrPut(y) {
    val m = mutableMapOf<LocalDate, MutableList<Festivo>>()
    fun p(d: LocalDate, n: String, t: String) { m.getOrPut(d) { mutableListOf() }.add(Festivo(n, t)) }
    p(LocalDate(y, 1, 1), "Año Nuevo", "oficial")
    p(enesimo(y, 2, DayOfWeek.MONDAY, 1), "Día de la Constitución", "oficial") // 1er lunes Feb
    p(LocalDate(y, 2, 14), "San Valentín", "fuerte")
    p(enesimo(y, 3, DayOfWeek.MONDAY, 3), "Natalicio de Benito Juárez", "oficial") // 3er lunes Mar
    // Jueves Santo is Easter minus 3 days and Viernes Santo is Easter minus 2.
    p(pascua(y).minus(3, DateTimeUnit.DAY), "Jueves Santo", "cultural")
    p(pascua(y).minus(2, DateTimeUnit.DAY), "Viernes Santo", "cultural")
    p(LocalDate(y, 5, 1), "Día del Trabajo", "oficial")
    p(LocalDate(y, 5, 10), "Día de las Madres", "fuerte") // 10 de mayo siempre
    p(enesimo(y, 6, DayOfWeek.SUNDAY, 3), "Día del Padre", "fuerte") // 3er domingo Jun
    p(LocalDate(y, 9, 15), "Noche Mexicana", "fuerte")
    p(LocalDate(y, 9, 16), "Día de la Independencia", "oficial")
    // Added only for 2030 and every sixth year after it. For example, 2030 gives (2030-2024)%6 ==
    // 0, while 2024 is excluded by the lower bound.
    if (y >= 2030 && (y - 2024) % 6 == 0) p(LocalDate(y, 10, 1), "Cambio de Presidencia", "oficial")
    p(LocalDate(y, 10, 31), "Halloween", "fuerte")
    p(LocalDate(y, 11, 2), "Día de Muertos", "cultural")
    p(enesimo(y, 11, DayOfWeek.MONDAY, 3), "Día de la Revolución", "oficial") // 3er lunes Nov
    p(LocalDate(y, 12, 12), "Virgen de Guadalupe", "cultural")
    p(LocalDate(y, 12, 24), "Nochebuena", "fuerte")
    p(LocalDate(y, 12, 25), "Navidad", "oficial")
    p(LocalDate(y, 12, 31), "Fin de año", "fuerte")
    m
}

/**
 * The first lookup in a year builds that whole year's table. A date with no entry yields an empty
 * list, never null.
 */
fun festivo(d: LocalDate): List<Festivo> = festivosDe(d.year)[d] ?: emptyList()

/**
 * Reads MaterialTheme, so it must be called from composition. A null or unknown type falls back to
 * a half-transparent surfaceVariant, which is what every ordinary grid day gets.
 */
@Composable
private fun colorFestivo(tipo: String?): Color = when (tipo) {
    "oficial" -> MaterialTheme.colorScheme.errorContainer
    "fuerte" -> MaterialTheme.colorScheme.primaryContainer
    "cultural" -> Color(0xFFF6E7C1) // dorado suave
    else -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
}

/** Aviso de los festivos del día elegido, con sugerencia. No muestra nada si no aplica. */
@Composable
fun AvisoFestivo(dia: LocalDate) {
    // With no entries this returns before emitting anything, so the caller's layout gets no card.
    val fs = festivo(dia)
    if (fs.isEmpty()) return
    Card(
        Modifier.fillMaxWidth().padding(horizontal = Marca.espacioM),
        colors = CardDefaults.cardColors(containerColor = colorFestivo(fs.first().tipo)),
    ) {
        Column(Modifier.padding(Marca.espacioS)) {
            for (f in fs) {
                Text(f.nombre, fontWeight = FontWeight.Bold, color = Color(0xFF2A1420))
                // Any type other than "oficial" or "fuerte", including "cultural", gets the last
                // message.
                Text(
                    when (f.tipo) {
                        "oficial" -> "Día de descanso obligatorio: decide si abres."
                        "fuerte" -> "Fecha fuerte: suele llenarse la agenda. Abre más horarios."
                        else -> "Muchas personas descansan o salen."
                    },
                    style = MaterialTheme.typography.bodySmall, color = Color(0xFF2A1420),
                )
            }
        }
    }
}

/** Calendario mensual (flechas cambian de mes; el día elegido se marca). Cada celda muestra el nombre del
 *  festivo si aplica y una insignia con las citas de ese día. Al tocar un día se llama a `elegir`. */
@Composable
fun CalendarioMes(estado: EstadoApp, dia: LocalDate, colaborador: Int?, elegir: (LocalDate) -> Unit) {
    // remember seeds this from dia only on the first composition, and it always holds the 1st of
    // the shown month. Because it starts on the 1st, the arrow shifts never clamp to a shorter
    // month.
    var mes by remember { mutableStateOf(LocalDate(dia.year, dia.monthNumber, 1)) }
    // Reruns whenever dia changes, but only moves the grid when dia falls in a different month. So
    // arrow navigation away from dia's month stays in place until a new day is chosen.
    LaunchedEffect(dia) { if (dia.year != mes.year || dia.monthNumber != mes.monthNumber) mes = LocalDate(dia.year, dia.monthNumber, 1) }
    // Last day of the shown month: Feb 1 2024 plus one month is Mar 1, minus one day is Feb 29.
    val hastaMes = mes.plus(1, DateTimeUnit.MONTH).minus(1, DateTimeUnit.DAY)
    // Keyed by ISO date text, so it is read with d.toString() below.
    var carga by remember { mutableStateOf(mapOf<String, Int>()) } // ISO fecha -> citas vigentes
    // Refetches when the shown month or the collaborator changes. Any exception from the call ends
    // as an empty map through getOrNull().orEmpty(), so badges vanish instead of the screen
    // failing. Cancelled appointments are not counted. take(10) keeps the yyyy-MM-dd prefix of
    // inicio, which only matches a cell when inicio starts with the ISO date.
    LaunchedEffect(mes, colaborador) {
        carga = runCatching {
            estado.api.citas(mes.toString(), hastaMes.toString(), colaborador)
                .filter { it.estado != "cancelada" }.groupingBy { it.inicio.take(10) }.eachCount()
        }.getOrNull().orEmpty()
    }
    // Read from the system clock and default zone on each composition; used only to highlight the
    // current day's number.
    val hoy = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
    Card(Modifier.fillMaxWidth().padding(horizontal = Marca.espacioM)) {
        Column(Modifier.padding(Marca.espacioS)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { mes = mes.minus(1, DateTimeUnit.MONTH) }) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Mes anterior")
                }
                // weight(1f) lets the title take the free width, which pushes the two arrows to
                // the edges.
                Text("${MESES_L[mes.monthNumber - 1]} ${mes.year}", Modifier.weight(1f), textAlign = TextAlign.Center, fontWeight = FontWeight.Bold)
                IconButton(onClick = { mes = mes.plus(1, DateTimeUnit.MONTH) }) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Mes siguiente")
                }
            }
            Row(verticalAlignment = Alignment.Top) {
                // Headers run Monday first, matching the ISO numbering used for the leading
                // blanks.
                for (ini in listOf("L", "M", "M", "J", "V", "S", "D")) {
                    Text(ini, Modifier.weight(1f), textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // isoDayNumber is 1 for Monday through 7 for Sunday, so the month gets number-1
            // leading nulls. Example: March 2025 starts on a Saturday (6), so it gets 5 blanks
            // plus 31 days, which is 36 cells in 6 rows.
            val primeroLuNum = mes.dayOfWeek.isoDayNumber
            val dias = List<LocalDate?>(primeroLuNum - 1) { null } +
                (1..hastaMes.dayOfMonth).map { LocalDate(mes.year, mes.monthNumber, it) }
            for (fila in dias.chunked(7)) {
                Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
                    // Pads a short last row with nulls up to 7 so every cell keeps the same width;
                    // in March 2025 the last row gets 6 spacers.
                    for (d in fila + List(7 - fila.size) { null }) {
                        if (d == null) {
                            Spacer(Modifier.weight(1f).height(48.dp))
                        } else {
                            val fs = festivo(d)
                            val n = carga[d.toString()] ?: 0
                            // Solo el tipo mas fuerte del dia (oficial > fuerte > cultural) para no mezclar colores.
                            val tipoFuerte = fs.firstOrNull { it.tipo == "oficial" }?.tipo
                                ?: fs.firstOrNull { it.tipo == "fuerte" }?.tipo
                                ?: fs.firstOrNull()?.tipo
                            // Applied after clip and background, so the border draws over the
                            // rounded colored cell.
                            val marcaDia = if (d == dia) Modifier.border(2.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(8.dp)) else Modifier
                            // clickable comes before padding, so the whole 48dp cell takes the
                            // tap, not just the inner content area.
                            Box(
                                Modifier.weight(1f).height(48.dp).clip(RoundedCornerShape(8.dp))
                                    .background(colorFestivo(tipoFuerte))
                                    .then(marcaDia)
                                    .clickable(onClickLabel = "Ver el ${d.dayOfMonth}") { elegir(d) }
                                    .padding(3.dp),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                Text("${d.dayOfMonth}", fontWeight = if (d == hoy) FontWeight.ExtraBold else FontWeight.SemiBold, fontSize = 13.sp,
                                    color = if (d == hoy) MaterialTheme.colorScheme.primary else Color.Unspecified)
                                // The badge appears only for days with at least one non-cancelled
                                // appointment and sits in the top-right corner, above the day
                                // number.
                                if (n > 0) {
                                    Box(
                                        Modifier.align(Alignment.TopEnd).size(16.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary),
                                        contentAlignment = Alignment.Center,
                                    ) { Text("$n", color = MaterialTheme.colorScheme.onPrimary, fontSize = 9.sp, fontWeight = FontWeight.Bold) }
                                }
                                // The label uses the first entry in insertion order, not the
                                // priority used for the color, so on a date with several entries
                                // the two can come from different entries.
                                val etiqueta = fs.firstOrNull()
                                if (etiqueta != null) {
                                    Text(
                                        etiqueta.nombre, Modifier.align(Alignment.BottomStart),
                                        color = Color(0xFF2A1420), fontSize = 7.sp, lineHeight = 8.sp, maxLines = 2,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // Leyenda compacta
            Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Swatches use the same colorFestivo mapping as the cells, so each legend color
                // matches the grid exactly.
                for ((t, txt) in listOf("oficial" to "Festivo", "fuerte" to "Fecha fuerte", "cultural" to "Tradición")) {
                    Box(Modifier.size(10.dp).clip(RoundedCornerShape(3.dp)).background(colorFestivo(t)))
                    Text(txt, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/**
 * A composable lambda holding a left chevron, with the same content description as the grid's
 * previous-month arrow.
 */
internal val mesAnteriorIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.ChevronLeft, contentDescription = "Mes anterior")
}

/**
 * A composable lambda holding a right chevron, with the same content description as the grid's
 * next-month arrow.
 */
internal val mesSiguienteIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.ChevronRight, contentDescription = "Mes siguiente")
}
