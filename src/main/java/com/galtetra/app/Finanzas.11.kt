package com.galtetra.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
