package com.galtetra.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

// PantallaServicios, PantallaProveedores y PantallaPendientes están en HerramientasPantallas.kt y PantallaInsumos en
// Insumos.kt.

/** Campo de texto de una línea de las herramientas. */
@Composable
internal fun Casilla(v: MutableState<String>, etiqueta: String, num: Boolean = false, modifier: Modifier = Modifier.fillMaxWidth()) =
    OutlinedTextField(v.value, { v.value = it }, modifier, label = { Text(etiqueta) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = if (num) KeyboardType.Decimal else KeyboardType.Text))
