package com.galtetra.app

import androidx.compose.runtime.MutableState

/**
 * Envía al servidor la compra en curso. Si falla por algo que no es un [ErrorApi],
 * la deja en la cola por subir y da la compra por terminada sin resumen.
 */
suspend fun enviarCompraEnCurso(
    c: CompraEnCurso,
    estado: EstadoApp,
    terminado: (ResumenCompra?) -> Unit,
    error: MutableState<String?>,
    enviando: MutableState<Boolean>,
) {
    // Built once so that the order sent and the order queued on failure are the same.
    val pedido = c.pedido()
    runCatching { estado.api.registrarCompra(pedido) }
        .onSuccess { r ->
            estado.guardarCompra(null)
            terminado(r)
        }
        .onFailure { e ->
            if (e is ErrorApi) error.value = e.mensajeDeError()
            else {
                // Non-API failures queue the order, while an ErrorApi keeps the purchase for a
                // retry.
                estado.guardarPorSubir(estado.porSubir() + pedido)
                estado.guardarCompra(null)
                terminado(null)
            }
        }
    enviando.value = false
}
