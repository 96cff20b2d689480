package com.galtetra.app

import androidx.compose.runtime.MutableState

// Guardar el acuerdo: si el servidor lo deja como propuesta y no lo edita
// la propia colaboradora, se avisa de que entra en vigor cuando la acepte.
suspend fun editarColaboradorAviso(
    app: EstadoApp,
    colaborador: Colaborador,
    parcial: AcuerdoParcial,
    propio: Boolean,
    aviso: MutableState<String>
) {
    // A result still marked as propuesta counts as saved when the collaborator edits her own
    // agreement; any failure becomes the notice text.
    runCatching { app.api.cambiarAcuerdo(colaborador.id, parcial) }
        .onSuccess { ficha ->
            aviso.value = if (ficha.propuesta != null && !propio) {
                "Propuesta enviada a ${colaborador.nombre.substringBefore(' ')}: " +
                    "entra en vigor cuando la acepte."
            } else "Guardado."
        }
        .onFailure { aviso.value = mensajeDeError(it) }
}
