package com.galtetra.app

import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

/** Giros del salón: clave y nombre visible, en el orden en que se mandan. */
val GIROS = listOf(
    "unas" to "Uñas", "pestanas" to "Pestañas", "estetica" to "Estética",
    "barberia" to "Barbería", "spa" to "Spa", "maquillaje" to "Maquillaje",
)

/** Secciones de la barra según el rol: la clienta ve sus visitas; el equipo, el salón. */
fun seccionesDe(u: Usuario): List<Seccion> =
    if (u.esCliente) listOf(Seccion.MisVisitas, Seccion.Perfil)
    else listOf(Seccion.Inicio, Seccion.Agenda, Seccion.Cobros, Seccion.Clientas, Seccion.Mas)

/** Abre una función de "Más" (su sub-pantalla), recordando la sección de la que se viene. */
fun abrirFuncion(estado: EstadoApp, clave: String) {
    if (estado.subMas == null) estado.seccionAntes = estado.seccion
    estado.menuFunciones = false
    estado.seccion = Seccion.Mas
    estado.subMas = clave
}

fun hoy(): LocalDate = Clock.System.todayIn(TimeZone.currentSystemDefault())

private val MESES = listOf("ene", "feb", "mar", "abr", "may", "jun", "jul", "ago", "sep", "oct", "nov", "dic")
private val DIAS_SEMANA = listOf("lunes", "martes", "miércoles", "jueves", "viernes", "sábado", "domingo")

/** "2025-03-07…" → "7 mar 2025"; lo que no es fecha se deja igual. */
fun fechaDe(iso: String): String = runCatching {
    val d = LocalDate.parse(iso.take(10))
    "${d.dayOfMonth} ${MESES[d.monthNumber - 1]} ${d.year}"
}.getOrDefault(iso)

/** "2025-03-07T09:05:00" → "09:05". */
fun horaDe(iso: String): String = iso.substringAfter('T', "").take(5)

fun nombreDia(d: LocalDate): String = DIAS_SEMANA[d.dayOfWeek.ordinal]

/** Número escrito a mano ("1,5" o "1.5"); null si no se entiende. */
fun numero(texto: String): Double? = texto.trim().replace(",", ".").toDoubleOrNull()

/** "1 visita", "3 visitas"; sin dato cuenta como 0. */
fun plural(n: Int?, palabra: String): String = if (n == 1) "1 $palabra" else "${n ?: 0} ${palabra}s"

/** Fecha y hora como las recibe la API: "2025-03-07T09:05:00". */
fun api(cuando: LocalDateTime): String = cuando.toString().let { if (it.length == 16) "$it:00" else it }
