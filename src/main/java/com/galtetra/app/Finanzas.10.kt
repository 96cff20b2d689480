package com.galtetra.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
                                    runCatching { estado.api.eliminarMiGasto(g.id) }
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
