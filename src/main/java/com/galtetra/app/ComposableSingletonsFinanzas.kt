/*
 * Holds fixed composable lambdas for finance-screen controls: button contents run in a RowScope,
 * while the delete icons and emptyContent take no receiver. Add buttons pair an icon, a 6 dp gap
 * and text, but delete icons stand alone, so they carry their own description.
 */
package com.galtetra.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The icon's null description leaves the text to name the action, and the 6 dp spacer keeps the
 * icon from touching the label.
 */
internal val anotarGastoPersonalButtonContent: @Composable RowScope.() -> Unit =
    {
        Icon(imageVector = Icons.Filled.Add, contentDescription = null)
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "Anotar gasto personal")
 }

/**
 * Draws exactly the same icon, gap and label as anotarGastoNegocioButtonContent; only the name
 * differs.
 */
internal val anotarGastoNegocioOutlinedButtonContent: @Composable RowScope.() -> Unit =
    {
        Icon(imageVector = Icons.Filled.Add, contentDescription = null)
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "Anotar gasto del negocio")
 }

// Renders nothing.
internal val emptyContent: @Composable () -> Unit =
    {}

internal val pagarButtonContent: @Composable RowScope.() -> Unit =
    {
        Text(text = "Pagar")
 }

/**
 * The tint is read from the current MaterialTheme when composed, so it follows whichever color
 * scheme is active.
 */
internal val borrarGastoPersonalIcon: @Composable () -> Unit =
    {
        Icon(
            imageVector = Icons.Filled.Delete,
            contentDescription = "Borrar gasto",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
 }

internal val verSobranteButtonContent: @Composable RowScope.() -> Unit =
    {
        Text(text = "Ver cuánto te sobra en Finanzas")
 }

internal val anotarGastoNegocioButtonContent: @Composable RowScope.() -> Unit =
    {
        Icon(imageVector = Icons.Filled.Add, contentDescription = null)
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "Anotar gasto del negocio")
 }

internal val borrarGastoNegocioIcon: @Composable () -> Unit =
    {
        Icon(
            imageVector = Icons.Filled.Delete,
            contentDescription = "Borrar gasto",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
 }
