package com.galtetra.app

/** Abre la ficha de la clienta y recuerda la sección a la que se vuelve. */
internal class ClientaClickAction(
    private val estado: EstadoApp,
    private val clienta: Clienta,
) : Function0<Unit> {
    override fun invoke() {
        estado.seccionAntes = estado.seccion
        estado.fichaClienta = clienta.id
    }
}
