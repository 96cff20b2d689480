/*
 * Shared Compose pieces: a screen header, a loading or error box, a figure card, two small tinted
 * icons, a small logo and a bottom sheet for entering an amount. LocalLogotipo defaults to null,
 * so LogotipoChico draws nothing unless logos are provided above it in the tree. HojaMonto has two
 * overloads. The first only passes its arguments to the second in a different order. The second
 * keeps the chosen option, free text, amount and error in remembered state and hands saving to
 * hojaMontoGuardar inside a coroutine.
 */
package com.galtetra.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.launch

/** Los logotipos que da la plataforma; App los pone para toda la interfaz. */
internal val LocalLogotipo = staticCompositionLocalOf<LogotipoBravi?> { null }

/** Encabezado de pantalla con flecha de volver (si se da [volver]). */
@Composable
fun Titulo(titulo: String, subtitulo: String? = null, volver: (() -> Unit)? = null) {
    // The weighted column takes whatever width is left after the optional back button.
    Row(Modifier.fillMaxWidth().padding(Marca.espacioS), verticalAlignment = Alignment.CenterVertically) {
        if (volver != null) IconButton(onClick = volver) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver") }
        Column(Modifier.weight(1f).padding(horizontal = Marca.espacioS)) {
            Text(titulo, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            subtitulo?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}

/** Cargando, o el error de la carga cuando lo hay. */
@Composable
fun Cargando(error: String? = null) {
    // An error message takes the spinner's place; with no error the spinner keeps turning.
    Box(Modifier.fillMaxWidth().padding(Marca.espacioL), contentAlignment = Alignment.Center) {
        if (error != null) Text(error, color = MaterialTheme.colorScheme.error) else CircularProgressIndicator()
    }
}

/** Cifra con su título y una nota. */
@Composable
fun Tarjeta(titulo: String, valor: String, sub: String, modifier: Modifier = Modifier) {
    Card(modifier) {
        Column(Modifier.padding(Marca.espacioM)) {
            Text(titulo, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(valor, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(sub, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
fun IcoMas(color: Color) = Icon(Icons.Filled.Add, "Agregar", tint = color)

/**
 * The content description is "Borrar gasto" wherever this icon is used.
 */
@Composable
fun IcoX(color: Color) = Icon(Icons.Filled.Close, "Borrar gasto", tint = color)

/** El logotipo en chico; [sobre] = va encima del color de la marca. */
@Composable
internal fun LogotipoChico(modifier: Modifier = Modifier, sobre: Boolean = false) {
    // Returns without drawing anything when no logos were provided.
    val logos = LocalLogotipo.current ?: return
    Image(if (sobre) logos.claro else logos.oscuro, "Bravas", modifier)
}

/** Hoja para anotar un monto: un concepto de la lista, texto libre opcional y el monto. */
@Composable
fun HojaMonto(
    titulo: String,
    conceptos: List<String>,
    conceptoLibre: Boolean,
    prefill: Double? = null,
    onCancelar: () -> Unit,
    onGuardar: suspend (String, String, Double) -> Unit,
) = HojaMonto(titulo, conceptos, conceptoLibre, onCancelar, prefill, onGuardar)

/**
 * The first overload's onCancelar becomes onDismiss and conceptoLibre becomes conConcepto; here
 * onDismiss comes before prefill in the parameter list.
 */
@OptIn(ExperimentalMaterial3Api::class, androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
fun HojaMonto(
    titulo: String,
    opciones: List<String>,
    conConcepto: Boolean,
    onDismiss: () -> Unit,
    prefill: Double? = null,
    guardar: suspend (String, String, Double) -> Unit,
) {
    // The first option is preselected; an empty list gives an empty string.
    val opcion = remember { mutableStateOf(opciones.firstOrNull() ?: "") }
    val concepto = remember { mutableStateOf("") }
    // A prefill of 80.0 starts the field as "80.00"; without a prefill the field starts empty.
    val monto = remember { mutableStateOf(prefill?.let { "%.2f".format(java.util.Locale.US, it) } ?: "") }
    val error = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(Marca.espacioM), verticalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
            Text(titulo, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
                opciones.forEach { o -> FilterChip(opcion.value == o, { opcion.value = o }, { Text(o) }) }
            }
            // The free-text field appears only when conConcepto is true; otherwise concepto stays
            // empty.
            if (conConcepto) OutlinedTextField(concepto.value, { concepto.value = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsApp.`conceptoLabel-28`)
            OutlinedTextField(monto.value, { monto.value = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsApp.`montoLabel-29`,
                prefix = ComposableSingletonsApp.`dollarSignMonto-30`, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
            if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onDismiss, content = ComposableSingletonsApp.`cancelarButton-12`)
                // The amount text goes through numero first, and hojaMontoGuardar receives the
                // option, concept and error State holders themselves, so it can read them and set
                // the message.
                Button({ scope.launch { hojaMontoGuardar(guardar, numero(monto.value), opcion, concepto, error) } }) { Text("Guardar") }
            }
        }
    }
}
