/*
 * Builds the plan-related interface and the salon welcome overlay, all driven by the shared
 * EstadoApp. The "Más" function list is filtered by the user's plan blocks, and a "planes" entry
 * is inserted for accounts that pass conPlanes. BarraPlan and TarjetaPlan summarize the current
 * plan from estado.usuario, and both open the plans screen through abrirFuncion. PantallaPlanes
 * fetches the catalog. Activating a trial calls api.probarPlan, replaces estado.usuario and bumps
 * a reload counter so the catalog is fetched again. BienvenidaSalon reveals its pieces with a
 * timed step counter, then hands off to bienvenidaSalonPasos, which clears mostrarBienvenida so
 * the overlay animates out.
 */
package com.galtetra.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Animación de bienvenida del salón: escala el contenido, avanza cinco pasos y luego la oculta.
suspend fun CoroutineScope.bienvenidaSalonPasos(
    estado: EstadoApp,
    escala: Animatable<Float, AnimationVector1D>,
    paso: MutableState<Int>
) {
    // Launched as a child coroutine so the spring runs alongside the step counter; awaiting it
    // directly would hold back the first step until the spring settled.
    launch { escala.animateTo(1f, spring(dampingRatio = 0.45f, stiffness = 260f)) }
    // Five ticks 260 ms apart add 1300 ms. A further 1000 ms pause follows, so the overlay starts
    // hiding about 2.3 s after this is called.
    repeat(5) {
        delay(260)
        paso.value += 1
    }
    // The final hold leaves the fully revealed screen visible before the exit animation of
    // BienvenidaSalon starts.
    delay(1000)
    estado.mostrarBienvenida = false
}

// Prueba un plan del catálogo; si sale bien actualiza el usuario y fuerza la recarga.
/** Activa la prueba gratis del plan (no hay cobro): el usuario trae el plan nuevo. */
suspend fun comprar(estado: EstadoApp, plan: PlanCatalogo, alTerminar: () -> Unit, alFallar: (String) -> Unit) {
    // The user object returned by the API replaces estado.usuario before alTerminar runs. Callers
    // that reload on alTerminar therefore already see the new plan. On failure, any exception is
    // turned into display text by mensajeDeError.
    runCatching { estado.api.probarPlan(plan.clave) }
        .onSuccess { estado.usuario = it; alTerminar() }
        .onFailure { alFallar(mensajeDeError(it)) }
}

/**
 * Same trial activation as comprar, but it writes the results straight into the caller's state
 * holders: the user on success plus a reload-counter increment, or the error text on failure.
 */
suspend fun probarPlanEnPantalla(
    app: EstadoApp,
    catalogo: PlanCatalogo,
    recarga: MutableState<Int>,
    error: MutableState<String?>
) {
    runCatching { app.api.probarPlan(catalogo.clave) }
        .onSuccess {
            app.usuario = it
            // Incrementing the counter is what restarts any effect keyed on it, such as the
            // catalog fetch in PantallaPlanes.
            recarga.value++
        }
        .onFailure { error.value = mensajeDeError(it) }
}

// Pantalla "Planes": tu plan, lo que trae cada uno y la prueba con un toque.

// Función → clave del módulo del plan; las que no están aquí son de la base.
val FUNCION_PLAN = mapOf(
    "colaboradores" to "equipo",
    "finanzas" to "finanzas",
    "productividad" to "productividad",
    "incidencias" to "incidencias",
    "reglamento" to "reglamento",
)

// Solo las cuentas con plan real (salones) ven el módulo Planes. El demo y la
// clienta final no ven planes.
private fun Usuario.conPlanes(): Boolean =
    plan != null && plan.clave != "demo" && !esCliente

// Filtra las funciones de Más según el plan y, para los salones, suma "Planes"
// justo antes de la última función.
fun List<Funcion>.conPlan(u: Usuario): List<Funcion> {
    // A function is hidden when the plan blocks its module, and "pendientes" and "preguntas" are
    // also hidden when "equipo" is blocked. For example, "colaboradores" maps to "equipo", so it
    // disappears when bloqueo("equipo") returns non-null.
    val base = filter { f ->
        // Pendientes y preguntas se ocultan si el plan bloquea equipo.
        if (u.bloqueo("equipo") != null && f.clave in setOf("pendientes", "preguntas")) return@filter false
        // Keys missing from FUNCION_PLAN belong to the base and are always kept, apart from the
        // two keys tied to the "equipo" block above.
        val modulo = FUNCION_PLAN[f.clave] ?: return@filter true
        u.bloqueo(modulo) == null
    }
    // Demo accounts, clients and users without a plan get the filtered list with no "Planes"
    // entry.
    if (!u.conPlanes()) return base
    // The description ends with the 14-day trial offer only when the user is not already in a
    // trial.
    val planes = Funcion(
        clave = "planes",
        titulo = "Planes",
        descripcion = "Tu plan, lo que trae cada uno y prueba uno " +
            if (u.plan?.en_prueba == true) "más adelante." else "14 días gratis.",
        icono = Icons.Filled.Star,
    )
    // Inserts the entry before the last item, so [a, b, c] becomes [a, b, planes, c]. With one
    // item [a] the result is [planes, a], and with an empty list it is just [planes].
    return base.dropLast(1) + planes + base.takeLast(1)
}

// Barra delgada que recuerda el plan y lleva a la pantalla de planes.
@Composable
fun BarraPlan(estado: EstadoApp) {
    // Nothing is drawn without a user, without a plan, or for accounts that conPlanes rejects.
    val u = estado.usuario ?: return
    val plan = u.plan ?: return
    if (!u.conPlanes()) return
    // Hidden while the plans screen itself is open, so the bar never links to the page already
    // shown.
    if (estado.seccion == Seccion.Mas && estado.subMas == "planes") return
    Surface(
        modifier = Modifier.fillMaxWidth().clickable { abrirFuncion(estado, "planes") },
        color = MaterialTheme.colorScheme.primaryContainer,
    ) {
        Row(
            Modifier.padding(horizontal = Marca.espacioM, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Trial text counts down: 0 days gives "termina hoy", 1 gives "queda 1 día", and 5
            // gives "quedan 5 días".
            val texto = if (plan.en_prueba) {
                val rest = plan.dias_restantes.let {
                    when (it) { 0 -> "termina hoy"; 1 -> "queda 1 día"; else -> "quedan ${plan.dias_restantes} días" }
                }
                "Prueba de ${plan.nombre} · $rest"
            } else {
                // With a client quota of 30 used out of 50, the suffix reads " · 30 de 50 "
                // followed by estado.voz.clis. Without a quota the suffix is empty.
                val cupo = plan.clientas?.let {
                    " · ${it.usadas} de ${it.limite} ${estado.voz.clis}"
                } ?: ""
                "Plan ${plan.nombre}$cupo"
            }
            Text(texto, Modifier.weight(1f), fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodySmall)
            // Only a free plan that is not in a trial is offered "Mejorar plan". Every other case
            // gets "Ver planes".
            val cta = if (plan.clave == "gratis" && !plan.en_prueba) "Mejorar plan" else "Ver planes"
            Text(cta, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelLarge)
        }
    }
}

/**
 * Shows the catalog as cards and opens a confirmation dialog before a trial is activated. The data
 * lives in local state, and refetching is driven by the recarga counter.
 */
@Composable
fun PantallaPlanes(estado: EstadoApp) {
    // Stays null until the first fetch succeeds. Later failures keep the last loaded catalog and
    // only set the error text.
    var datos by remember { mutableStateOf<RespPlanes?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // A non-null value is the plan awaiting confirmation, and it keeps the dialog at the bottom
    // open.
    var aProbar by remember { mutableStateOf<PlanCatalogo?>(null) }
    // Bumped after a successful trial. Because it keys the LaunchedEffect below, the catalog is
    // fetched again.
    var recarga by remember { mutableStateOf(0) }
    // The dialog's confirm button runs the suspend call in this composition-bound scope.
    val alcance = rememberCoroutineScope()
    val abrir = LocalUriHandler.current
        // Runs on first composition and again on every recarga change. A successful fetch also
        // clears any previous error.
        LaunchedEffect(recarga) {
            try { datos = estado.api.planes(); error = null }
            catch (e: Throwable) { error = mensajeDeError(e) }
        }

        val d = datos
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // The subtitle is null until data arrives. The back action clears subMas to leave this
            // sub-screen.
            Titulo("Planes", d?.actual?.let {
                if (it.en_prueba) "Estás probando ${it.nombre} hasta el ${fechaDe(it.prueba_hasta ?: "")}. Al terminar vuelves a Gratis sin perder nada."
                else "Tu plan es ${it.nombre}. Lo que registras nunca se borra si cambias de plan."
            }) { estado.subMas = null }

            Column(Modifier.padding(horizontal = Marca.espacioM),
                verticalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
                // While no catalog is loaded, only the loading indicator (fed the error text) is
                // shown, and the rest of the column is skipped.
                if (d == null) { Cargando(error); return@Column }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // Only the notice depends on puede_cambiar; the cards below are drawn either way.
                if (!d.puede_cambiar) {
                    Text("Solo la dueña del salón puede cambiar el plan.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                }

                // The current plan's card uses the primary container color so it stands out from
                // the rest.
                d.planes.forEach { plan ->
                    Card(
                        Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor =
                            if (plan.es_actual) MaterialTheme.colorScheme.primaryContainer
                            else MaterialTheme.colorScheme.surfaceVariant)
                    ) {
                        Column(Modifier.padding(Marca.espacioM),
                            verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(plan.nombre, Modifier.weight(1f),
                                    style = MaterialTheme.typography.titleMedium,
                                    fontWeight = FontWeight.Bold)
                                // A price of 299 shows as "$299/mes", while 0 shows as "$0".
                                Text(if (plan.precio == 0) "$0" else "$${plan.precio}/mes",
                                    fontWeight = FontWeight.ExtraBold)
                            }
                            // Cuando hay cargo, avisa que al precio se le suma el IVA.
                            Text(plan.para + if (plan.precio > 0) " · + IVA" else "",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall)
                            // Each included feature becomes its own check-marked line.
                            plan.incluye.forEach {
                                Text("✓ $it", style = MaterialTheme.typography.bodyMedium)
                            }
                            when {
                                // The branches are tried in order. The current plan gets a chip, a
                                // plan that can be trialled gets the trial button, "cadena" gets a
                                // contact button, and other non-free plans get a coming-soon note.
                                // A free plan that is not current shows no action.
                                plan.es_actual -> AssistChip(
                                    onClick = {},
                                    label = { Text(if (d.actual!!.en_prueba) "En prueba" else "Tu plan") },
                                    leadingIcon = { Icon(Icons.Filled.Check, null) }
                                )
                                // The button only stages the plan. Activation waits for
                                // confirmation in the dialog.
                                plan.puede_probar -> Button(
                                    onClick = { aProbar = plan },
                                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp)
                                ) { Text("Probar ${d.dias_prueba} días gratis", fontWeight = FontWeight.Bold) }
                                // Opens a pre-filled mail draft through the platform URI handler,
                                // and runCatching drops any exception from openUri.
                                plan.clave == "cadena" -> OutlinedButton(
                                    onClick = {
                                        runCatching {
                                            abrir.openUri("mailto:hola@salones.example" +
                                                "?subject=Plan%20Cadena%20de%20Bravi")
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth()
                                ) { Text("Cuéntanos de tu cadena") }
                                plan.clave != "gratis" -> Text(
                                    "Muy pronto podrás contratarlo aquí.",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                }
                // Bottom space so the last card does not sit flush against the screen edge.
                Spacer(Modifier.height(Marca.espacioL))
            }
        }

        // Confirming closes the dialog before the request starts. Success reloads the catalog
        // through recarga, and failure fills the error line above the cards. The day count falls
        // back to 14 when no catalog is loaded.
        aProbar?.let { plan ->
            AlertDialog(
                onDismissRequest = { aProbar = null },
                title = { Text("Probar ${plan.nombre}") },
                text = {
                    Text("Se activa ahora mismo por ${datos?.dias_prueba ?: 14} días, " +
                        "sin tarjeta. Al terminar vuelves a Gratis sin perder nada. " +
                        "Solo hay una prueba por salón.")
                },
                confirmButton = {
                    TextButton(onClick = {
                        aProbar = null
                        alcance.launch { comprar(estado, plan, { recarga++ }, { error = it }) }
                    }) { Text("Activar prueba") }
                },
                dismissButton = { TextButton(onClick = { aProbar = null }) { Text("Más tarde") } },
            )
        }
}

// Tarjeta del plan: el estado de un vistazo, con enlace a la pantalla.
@Composable
fun TarjetaPlan(estado: EstadoApp) {
    // Draws nothing without a user or plan. Unlike BarraPlan, it still shows for accounts that
    // conPlanes rejects, just without the link.
    val u = estado.usuario ?: return
    val plan = u.plan ?: return
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(Marca.espacioM),
            verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                if (plan.en_prueba) "Prueba de ${plan.nombre} · quedan ${plan.dias_restantes} días"
                else "Tu plan: ${plan.nombre}",
                fontWeight = FontWeight.Bold
            )
            // Without a client quota, the line reads as unlimited.
            val cupo = plan.clientas?.let { "${it.usadas} de ${it.limite} ${estado.voz.clis}" }
                ?: (estado.voz.clisM + " sin límite")
            // Used space is truncated to one decimal of GB, so 1536 MB gives 1.5 and 1000 MB gives
            // 0.9. The limit uses integer division, so 5120 MB gives 5. A limit of 0 means cloud
            // photos are not included.
            val espacio = plan.espacio?.let {
                if (it.limite_mb == 0) "sin fotos en la nube (desde Profesional)"
                else "${(it.usado_mb / 1024.0 * 10).toInt() / 10.0} de ${it.limite_mb / 1024} GB para fotos"
            } ?: "fotos sin límite"
            Text("$cupo · $espacio", style = MaterialTheme.typography.bodySmall)
            // The link to the plans screen appears only for accounts that conPlanes accepts.
            if (u.conPlanes()) {
                TextButton(
                    onClick = { abrirFuncion(estado, "planes") },
                    contentPadding = PaddingValues(0.dp)
                ) { Text("Ver planes y mejorar ->") }
            }
        }
    }
}

// Bienvenida al entrar a un salón: logo que aparece con un latido, saludo,
// nombre del salón y lo que ya está listo.
@Composable
fun BienvenidaSalon(estado: EstadoApp, muneca: Painter?) {
    // Enters with a 250 ms fade. Once mostrarBienvenida turns false, it leaves with a 600 ms fade
    // while growing slightly to 1.04 scale.
    AnimatedVisibility(
        visible = estado.mostrarBienvenida,
        enter = fadeIn(tween(250)),
        exit = fadeOut(tween(600)) + scaleOut(tween(600), targetScale = 1.04f)
    ) {
        // Without welcome data both names are empty. substringBefore(' ') later keeps only the
        // first word of the user's name.
        val (nombreUsuario, nombreNegocio) = estado.bienvenida ?: ("" to "")
        // This one value, starting at 0.4, drives both the logo's scale and its opacity.
        val logoAlpha = remember { Animatable(0.4f) }
        // Cada elemento se muestra un ratito después del anterior: el logo late,
        // luego "¡Bienvenida, X!" y el nombre del salón con el recordatorio.
        val pasoEstado = remember { mutableStateOf(0) }
        var paso by pasoEstado
        // Keyed on Unit, so the sequence runs once each time the overlay content enters
        // composition. Steps land at about 450, 1100, 1650, 1900 and 2150 ms, before the closing
        // steps take over.
        LaunchedEffect(Unit) {
            logoAlpha.animateTo(1f, tween(450))
            paso = 1
            delay(650)
            paso = 2
            delay(550)
            paso = 3
            delay(250)
            paso = 4
            delay(250)
            paso = 5
            // Then the closing steps, and the overlay hides itself when they end.
            bienvenidaSalonPasos(estado, logoAlpha, pasoEstado)
        }
        // A full-screen gradient is drawn behind everything, so the overlay covers the screen
        // beneath it.
        Box(
            Modifier
                .fillMaxSize()
                .background(Marca.degradado)
                .clickable(enabled = false) { },
            contentAlignment = Alignment.Center
        ) {
            Column(
                Modifier.padding(Marca.espacioL),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // The image is drawn only when a painter is supplied, and it is tinted white to
                // contrast with the gradient.
                if (muneca != null) {
                    Image(
                        muneca, null,
                        Modifier
                            .size(110.dp)
                            .graphicsLayer {
                                // Alpha is clamped to 0..1 because the same value drives scale and
                                // may be moved by an underdamped spring.
                                scaleX = logoAlpha.value; scaleY = logoAlpha.value
                                alpha = logoAlpha.value.coerceIn(0f, 1f)
                            },
                        colorFilter = ColorFilter.tint(Color.White)
                    )
                }
                // The small logotype fades in with the same value but is not scaled.
                LogotipoChico(
                    Modifier.padding(top = Marca.espacioS).height(34.dp)
                        .graphicsLayer { alpha = logoAlpha.value.coerceIn(0f, 1f) },
                    sobre = true
                )
                Spacer(Modifier.height(Marca.espacioM))
                // Each line fades in while sliding up from half its own height below its final
                // position.
                val entra = fadeIn(tween(350)) + slideInVertically(tween(350)) { it / 2 }
                // The greeting appears at step 1 and the salon name at step 2.
                AnimatedVisibility(visible = paso >= 1, enter = entra) {
                    Text(
                        "¡Bienvenida, ${nombreUsuario.substringBefore(' ')}!",
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.headlineMedium
                    )
                }
                AnimatedVisibility(visible = paso >= 2, enter = entra) {
                    Text(
                        "«$nombreNegocio» ya está listo",
                        modifier = Modifier.padding(top = 4.dp, bottom = Marca.espacioM),
                        color = Marca.sobreRosa,
                        textAlign = TextAlign.Center
                    )
                }
                // The three checklist items appear at steps 3, 4 and 5, in list order.
                listOf(
                    "Tus servicios de ejemplo",
                    "Tu agenda",
                    "Tus recordatorios por WhatsApp"
                ).forEachIndexed { i, texto ->
                    AnimatedVisibility(visible = paso >= 3 + i, enter = entra) {
                        Text(
                            "✓  $texto",
                            modifier = Modifier.padding(vertical = 3.dp),
                            color = Marca.sobreRosa,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        }
    }
}
