/*
 * Fixed Spanish captions held as top-level composable lambdas, created once, so screens can pass
 * them straight into Material 3 slots.
 */
package com.galtetra.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * The RowScope receiver matches the content slot type of Material 3 buttons, so this can be a
 * button's content directly.
 */
internal val responderButtonText: @Composable RowScope.() -> Unit = {
    Text("Responder")
}

/**
 * Same caption without a receiver, for slots typed as a plain composable lambda.
 */
internal val responderText: @Composable () -> Unit = {
    Text("Responder")
}

internal val publicarButtonText: @Composable RowScope.() -> Unit = {
    Text("Publicar")
}

internal val cancelarButtonText: @Composable RowScope.() -> Unit = {
    Text("Cancelar")
}

/**
 * Plain composable type fits the label parameter of Material 3 text fields.
 */
internal val comentarioLabel: @Composable () -> Unit = {
    Text("Comentario (opcional)")
}

/**
 * The only bold caption here; the others keep the surrounding text style's weight.
 */
internal val enviarCalificacionButtonText: @Composable RowScope.() -> Unit = {
    Text("Enviar calificación", fontWeight = FontWeight.Bold)
}

internal val pedirCancelacionButtonText: @Composable RowScope.() -> Unit = {
    Text("Pedir cancelación")
}

internal val leerReglamentoButtonText: @Composable RowScope.() -> Unit = {
    Text("Leer reglamento")
}

internal val aceptarButtonText: @Composable RowScope.() -> Unit = {
    Text("Aceptar")
}

internal val rechazarButtonText: @Composable RowScope.() -> Unit = {
    Text("Rechazar")
}

internal val siCancelarButtonText: @Composable RowScope.() -> Unit = {
    Text("Sí, cancelar")
}

internal val noEstaBienButtonText: @Composable RowScope.() -> Unit = {
    Text("No, está bien")
}
