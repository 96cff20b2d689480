package com.galtetra.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.launch

// Finance screen: loads the data for the chosen period and shows the period
// selector, the tabs, the business-expense form and the team payment form.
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
        suspend {
            // With test data present nothing is ever fetched, and `error` keeps its last value.
            if (prueba != null) return@suspend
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
            onVolver = remember(estado) { { estado.subMas = null } },
        )
        SelectorPeriodo(periodo, onCambio = remember { { p: PeriodoFin ->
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
                    "Equipo" -> EquipoTab(f, onSeleccion = remember { { c: FinColab -> pagarA = c } })
                    "Gastos" -> {
                        GastosNegocioTab(
                            finanzas = f,
                            gastos = gastos,
                            onAgregar = remember { { mostrarGasto = true } },
                            onAccion = remember(scope, estado) {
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
                        estado, f, d, equipo = equipo,
                        onAgregar = remember { { mostrarGasto = true } },
                        onMisGastos = remember(estado) { { abrirFuncion(estado, "mis_gastos") } },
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
