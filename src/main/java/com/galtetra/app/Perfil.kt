/*
 * Builds the profile screen: the user's photo and account, salon settings for managers, switching
 * to another salon, legal links, logout and account deletion. Most actions go through hacer, which
 * clears the shared error, runs the suspend action in the screen's scope and shows any failure as
 * text. Deleting the account opens DialogoEliminarCuenta, which fetches the account's deletion
 * status before the password and the typed confirmation are sent.
 */
package com.galtetra.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Perfil: mi foto, el salón (logo, tema, mascota, catálogo), mis salones y mi cuenta. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PantallaPerfil(estado: EstadoApp) {
    // Without a user nothing is drawn.
    val u = estado.usuario ?: return
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    var error by remember { mutableStateOf<String?>(null) }
    var eliminar by remember { mutableStateOf(false) }
    // The catalog stays null until the user asks for it; once loaded, its card remains while this
    // screen is shown.
    var catalogo by remember { mutableStateOf<RespCatalogo?>(null) }
    // Cada acción muestra su error aquí; al salir bien, el usuario ya viene releído.
    val hacer: (suspend () -> Unit) -> Unit = { accion ->
        error = null
        scope.launch { runCatching { accion() }.onFailure { error = mensajeDeError(it) } }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // A back action is offered only when the profile was opened as a sub-screen of Más.
        Titulo("Perfil", u.salon?.nombre, if (estado.subMas != null) ({ estado.subMas = null }) else null)
        Column(Modifier.padding(horizontal = Marca.espacioM), verticalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(u.foto, u.nombre, 64.dp)
                Spacer(Modifier.width(Marca.espacioM))
                Column(Modifier.weight(1f)) {
                    Text(u.nombre, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Text(u.email, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
                OutlinedButton({ hacer { subirFotoYActualizar(estado, u) } }) { Text("Cambiar foto") }
                // The remove-photo button appears only when a photo exists.
                if (u.foto != null) TextButton({ hacer { quitarFotoYActualizar(estado, u) } }, content = ComposableSingletonsApp.`quitarButton-42`)
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            val salon = u.salon
            // The salon section needs a current salon and a user who is not a client; the logo,
            // theme and mascot controls also need u.gestion.
            if (salon != null && !u.esCliente) {
                Text("Tu salón", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                if (u.gestion) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
                        Avatar(salon.logo, salon.nombre, 48.dp)
                        OutlinedButton({ hacer { negocioSubirLogo(estado) } }) { Text("Cambiar logo") }
                        if (salon.logo != null) TextButton({ hacer { quitarLogoYActualizar(estado) } }, content = ComposableSingletonsApp.`quitarButton-47`)
                    }
                    Text("Tema", style = MaterialTheme.typography.labelLarge)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
                        // The chip of the current theme is shown selected; tapping any chip,
                        // selected or not, sends the change.
                        TEMAS.forEach { t -> FilterChip(salon.tema == t.clave, { hacer { cambiarTemaYActualizar(estado, t) } }, { Text(t.nombre) }) }
                    }
                    Text("Mascota", style = MaterialTheme.typography.labelLarge)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
                        MASCOTAS.forEach { (clave, nombre) -> FilterChip(salon.mascota == clave, { hacer { cambiarMascotaYActualizar(estado, clave) } }, { Text(nombre) }) }
                    }
                }
                TarjetaMascota(estado)
                // Loads the catalog link on demand through hacer, so a failure shows in the shared
                // error.
                OutlinedButton({ hacer { catalogo = estado.api.miCatalogo() } }, Modifier.fillMaxWidth(), content = ComposableSingletonsApp.`catalogoButton-48`)
                catalogo?.let { c -> TarjetaCatalogo(estado, c) }
                TarjetaPlan(estado)
            }

            // Quien tiene más de un salón elige en cuál trabaja.
            val otros = u.contextos.mapNotNull { it.salon }.filter { it.id != salon?.id }
            // otros lists the salons in u.contextos other than the current one; when there is no
            // current salon, every salon found there appears.
            if (otros.isNotEmpty()) {
                Text("Tus salones", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                otros.forEach { s -> OutlinedButton({ hacer { cambiarSalonYEntrar(estado, s) } }, Modifier.fillMaxWidth()) { Text("Entrar a ${s.nombre}") } }
            }

            Row {
                // runCatching discards any exception thrown while opening the link.
                TextButton({ runCatching { uriHandler.openUri(LIGA_PRIVACIDAD) } }, content = ComposableSingletonsApp.`avisoPrivacidadButton-43`)
                TextButton({ runCatching { uriHandler.openUri(LIGA_TERMINOS) } }, content = ComposableSingletonsApp.`terminosUsoButton-44`)
            }
            // Logout runs directly in the scope rather than through hacer, so its failures are not
            // written to the error text.
            OutlinedButton({ scope.launch { salirSesion(estado) } }, Modifier.fillMaxWidth(), content = ComposableSingletonsApp.`cerrarSesionButton-45`)
            TextButton({ eliminar = true }, Modifier.fillMaxWidth(), content = ComposableSingletonsApp.`eliminarCuentaButton-46`)
            Spacer(Modifier.height(Marca.espacioL))
        }
    }
    // The dialog closes by resetting eliminar.
    if (eliminar) DialogoEliminarCuenta(estado) { eliminar = false }
}

/** Mi catálogo en línea: la liga para mandar a las clientas (por WhatsApp sin número: ahí se elige a quién). */
@Composable
private fun TarjetaCatalogo(estado: EstadoApp, c: RespCatalogo) {
    // Three ways to hand out the catalog: WhatsApp with the prepared message, compartirTexto on
    // estado.telefono (skipped when it is null), and opening the link itself.
    val uriHandler = LocalUriHandler.current
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(Marca.espacioM)) {
            Text(c.liga, fontWeight = FontWeight.Bold)
            Button({ runCatching { uriHandler.openUri(ligaWhatsApp("", c.mensaje)) } }, Modifier.fillMaxWidth(), content = ComposableSingletonsHerramientas.`lambda$1197174096`)
            OutlinedButton({ estado.telefono?.compartirTexto(c.mensaje) }, Modifier.fillMaxWidth(), content = ComposableSingletonsHerramientas.`_lambda$_154475310`)
            TextButton({ runCatching { uriHandler.openUri(c.liga) } }, content = ComposableSingletonsHerramientas.`lambda$596144157`)
        }
    }
}

/** "Eliminar mi cuenta": lo que se cierra, la contraseña y escribir ELIMINAR. */
@Composable
private fun DialogoEliminarCuenta(estado: EstadoApp, cerrar: () -> Unit) {
    // pass, error and enviando are kept as state objects so they can be handed to
    // confirmarEliminarCuenta together with cerrar.
    val pass = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val enviando = remember { mutableStateOf(false) }
    var confirma by remember { mutableStateOf("") }
    var cuenta by remember { mutableStateOf<RespCuenta?>(null) }
    val scope = rememberCoroutineScope()
    // Loads the account's deletion status once; a failure fills the error text.
    LaunchedEffect(Unit) { runCatching { estado.api.cuenta() }.onSuccess { cuenta = it }.onFailure { error.value = mensajeDeError(it) } }
    AlertDialog(
        onDismissRequest = cerrar,
        title = ComposableSingletonsApp.`eliminarCuentaText-8`,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
                // Appears only after cuenta loads: a notice when puede_eliminar is false, and the
                // salons that close along with the account.
                cuenta?.let { c ->
                    if (!c.puede_eliminar) Text("Esta cuenta no se puede eliminar desde la app.")
                    if (c.salones_que_se_cierran.isNotEmpty()) Text("Se cierran también: " + c.salones_que_se_cierran.joinToString { it.nombre })
                }
                OutlinedTextField(pass.value, { pass.value = it }, label = ComposableSingletonsApp.`tuContrasenaLabel-9`, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
                OutlinedTextField(confirma, { confirma = it }, label = ComposableSingletonsApp.`escribeEliminarText-10`, singleLine = true)
                if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            TextButton({ enviando.value = true; error.value = ""; scope.launch { confirmarEliminarCuenta(estado, pass, cerrar, error, enviando) } },
                enabled = confirma.trim() == "ELIMINAR" && pass.value.isNotEmpty() && !enviando.value && cuenta?.puede_eliminar != false,
                content = ComposableSingletonsApp.`eliminarSiempreButton-11`)
        },
        dismissButton = { TextButton(cerrar, content = ComposableSingletonsApp.`cancelarButton-12`) },
    )
}
