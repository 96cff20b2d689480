package com.galtetra.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Top-level vals give one lambda instance per process, so recomposition never allocates a new one.
 * The RowScope receiver matches the content slot of Material3 buttons.
 */
private val AcceptButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Acepto")
}

private val RejectButtonLabel: @Composable RowScope.() -> Unit = {
    Text("No lo acepto")
}

/**
 * No receiver, so it fits plain slots such as a dialog's title or text.
 */
private val AcceptQuestionText: @Composable () -> Unit = {
    Text("¿Aceptas el reglamento?")
}

private val RulesNoticeText: @Composable () -> Unit = {
    Text(
        "Las reglas marcadas con ⚙ te aplican desde hoy. " +
                "Aceptar es definitivo para esta versión."
    )
}

private val AcceptTextButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Acepto")
}

private val NotYetTextButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Todavía no")
}

private val WhatDislikeText: @Composable () -> Unit = {
    Text("¿Qué no te parece?")
}

private val SendTextButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Enviar")
}

private val CancelTextButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Cancelar")
}
