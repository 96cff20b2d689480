/*
 * Root of the app plus the screens shown without a session. App wraps everything in the salon's
 * theme and the logo provider. It starts three effects once, for the version check, session
 * restore and incoming entry codes, and then picks one screen: the forced-update curtain, a
 * loading indicator, registration or login, or the main sections. The version notice, a timed
 * snackbar for estado.aviso and the salon welcome are drawn on top. The login and registration
 * screens keep each field in a MutableState holder and pass those holders to pantallaLoginEntrar
 * and registrarUsuario, which run in a coroutine launched by the button.
 */
package com.galtetra.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/** Páginas legales, las mismas del registro y del perfil. */
const val LIGA_PRIVACIDAD = "https://my.salonapp.example/privacidad"
const val LIGA_TERMINOS = "https://my.salonapp.example/terminos"

/** Raíz de la app: entrada sin sesión, cortina de versión, y con sesión las secciones del rol. */
@Composable
internal fun App(estado: EstadoApp, muneca: Painter, logos: LogotipoBravi) {
    // Without a user the theme receives null.
    TemaBravas(estado.usuario?.salon?.tema) {
        CompositionLocalProvider(LocalLogotipo provides logos) {
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                // Effects keyed on Unit run once while App stays in composition, and these run
                // concurrently.
                LaunchedEffect(Unit) { cargarVersion(estado) }
                LaunchedEffect(Unit) { restaurarSesion(estado) }
                // Un enlace bravas://entrar llega al abrir o con la app abierta (onNewIntent). Se observa en
                // un solo efecto: entrarConCodigo borra el código, y un efecto con el código de clave se
                // cancelaría a media llamada.
                LaunchedEffect(Unit) { snapshotFlow { estado.codigoEntrada }.filterNotNull().collect { entrarConCodigo(estado) } }
                Box(Modifier.fillMaxSize().safeDrawingPadding()) {
                    val u = estado.usuario
                    // Order matters. A required update blocks everything, including login, and
                    // cargandoSesion keeps the login screen hidden while a session is being
                    // restored.
                    when {
                        estado.actualizacionObligatoria -> PantallaActualizar(estado)
                        estado.cargandoSesion -> Cargando()
                        u == null -> if (estado.registrando) PantallaRegistro(estado) else PantallaEntrar(estado)
                        else -> Principal(estado, u, muneca)
                    }
                    // Shown only when the update is optional, since the curtain already covers the
                    // required case.
                    if (estado.hayVersionNueva && !estado.actualizacionObligatoria) AvisoVersion(estado, Modifier.align(Alignment.TopCenter))
                    estado.aviso?.let { texto ->
                        LaunchedEffect(texto) { delay(2500); estado.aviso = null }
                        Snackbar(Modifier.align(Alignment.BottomCenter).padding(Marca.espacioM)) { Text(texto) }
                    }
                }
                // Placed after the Box, so it draws above the screens inside the Surface.
                BienvenidaSalon(estado, muneca)
            }
        }
    }
}

/** Cortina: la versión instalada quedó debajo de la mínima. */
@Composable
private fun PantallaActualizar(estado: EstadoApp) {
    // Without version data, the curtain draws nothing.
    val v = estado.version ?: return
    Column(Modifier.fillMaxSize().padding(Marca.espacioL), verticalArrangement = Arrangement.spacedBy(Marca.espacioM, Alignment.CenterVertically)) {
        LogotipoChico(Modifier.height(48.dp))
        Text("Hay que actualizar la app", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text("Esta versión ya no funciona. Instala la ${v.ultima.version} para seguir.")
        if (v.ultima.novedades.isNotBlank()) Text(v.ultima.novedades, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Passes obligatoria = true. If no actualizador is set, the tap does nothing.
        Button({ estado.actualizador?.actualizar(v.descarga, true) }, Modifier.fillMaxWidth(), content = ComposableSingletonsApp.`actualizarButton-5`)
    }
}

/** Aviso que se puede cerrar: hay una versión nueva. */
@Composable
private fun AvisoVersion(estado: EstadoApp, modifier: Modifier) {
    val v = estado.version ?: return
    Card(modifier.fillMaxWidth().padding(Marca.espacioS), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
        Row(Modifier.padding(start = Marca.espacioM), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Versión ${v.ultima.version} disponible", fontWeight = FontWeight.Bold)
                // Same call as the curtain but with obligatoria = false.
                TextButton({ estado.actualizador?.actualizar(v.descarga, false) }, content = ComposableSingletonsApp.`actualizarAhoraButton-7`)
            }
            // Closing only sets avisoVersionCerrado.
            IconButton({ estado.avisoVersionCerrado = true }, content = ComposableSingletonsApp.`closeIconDespues-6`)
        }
    }
}

/** Entrar con correo y contraseña, o ir a crear el salón. */
@Composable
private fun PantallaEntrar(estado: EstadoApp) {
    // Fields are MutableState holders rather than delegated vars, so the same objects can be
    // handed to pantallaLoginEntrar.
    val email = remember { mutableStateOf("") }
    val pass = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val enviando = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Marca.espacioL), verticalArrangement = Arrangement.spacedBy(Marca.espacioM)) {
        LogotipoChico(Modifier.height(56.dp))
        Text("Entra a tu salón", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        estado.avisoEntrada?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        OutlinedTextField(email.value, { email.value = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsApp.`labelCorreo-1`, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
        OutlinedTextField(pass.value, { pass.value = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsApp.`labelContrasena-2`, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // enviando is set before launching, which disables the button for the duration. The
        // previous error is cleared.
        Button({ enviando.value = true; error.value = null; scope.launch { pantallaLoginEntrar(estado, email, pass, error, enviando) } },
            Modifier.fillMaxWidth(), enabled = !enviando.value) { Text("Entrar", fontWeight = FontWeight.Bold) }
        // Any failure to open the recovery page is ignored.
        TextButton({ runCatching { uriHandler.openUri("https://my.salonapp.example/recuperar") } }, content = ComposableSingletonsApp.`olvideContrasenaButton-3`)
        // With registrando set, App shows PantallaRegistro instead of this screen.
        OutlinedButton({ estado.registrando = true }, Modifier.fillMaxWidth(), content = ComposableSingletonsApp.`crearSalonButton-4`)
    }
}

/** "Crear mi salón gratis": la dueña registra su salón y entra. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PantallaRegistro(estado: EstadoApp) {
    val nombre = remember { mutableStateOf("") }
    val salon = remember { mutableStateOf("") }
    // A set of GIROS keys; each chip adds or removes its key.
    val giros = remember { mutableStateOf(setOf<String>()) }
    val email = remember { mutableStateOf("") }
    val pass = remember { mutableStateOf("") }
    val telefono = remember { mutableStateOf("") }
    // Defaults: the owner also attends clients, and the terms box starts unchecked.
    val atiende = remember { mutableStateOf(true) }
    val acepto = remember { mutableStateOf(false) }
    // An empty string means no error.
    val error = remember { mutableStateOf("") }
    val enviando = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Marca.espacioL), verticalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
        Titulo("Crea tu salón", "Gratis, en un minuto.") { estado.registrando = false }
        OutlinedTextField(nombre.value, { nombre.value = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsApp.`tuNombreLabel-13`, singleLine = true)
        OutlinedTextField(salon.value, { salon.value = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsApp.`nombreSalonLabel-14`, singleLine = true)
        Text("¿A qué se dedica?", style = MaterialTheme.typography.labelLarge)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Marca.espacioS)) {
            GIROS.forEach { (clave, texto) ->
                FilterChip(clave in giros.value, { giros.value = if (clave in giros.value) giros.value - clave else giros.value + clave }, { Text(texto) })
            }
        }
        OutlinedTextField(telefono.value, { telefono.value = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsApp.`whatsappLabel-15`, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
        OutlinedTextField(email.value, { email.value = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsApp.`correoLabel-16`, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
        OutlinedTextField(pass.value, { pass.value = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsApp.`contrasenaHint-17`, singleLine = true,
            visualTransformation = PasswordVisualTransformation())
        // The whole row toggles. The Checkbox gets a null handler so a tap isn't handled twice,
        // and role Checkbox keeps accessibility.
        Row(Modifier.toggleable(atiende.value, role = Role.Checkbox) { atiende.value = it }, verticalAlignment = Alignment.CenterVertically) {
            Checkbox(atiende.value, null); Text("Yo también atiendo clientas")
        }
        Row(Modifier.toggleable(acepto.value, role = Role.Checkbox) { acepto.value = it }, verticalAlignment = Alignment.CenterVertically) {
            Checkbox(acepto.value, null); Text("Acepto el aviso de privacidad y los términos")
        }
        Row {
            TextButton({ runCatching { uriHandler.openUri(LIGA_PRIVACIDAD) } }, content = ComposableSingletonsApp.`avisoPrivacidadButton-18`)
            TextButton({ runCatching { uriHandler.openUri(LIGA_TERMINOS) } }, content = ComposableSingletonsApp.`terminosButton-19`)
        }
        if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
        Button({
            enviando.value = true; error.value = ""
            // Every field holder is passed, along with error and enviando, so registrarUsuario can
            // report back into this screen.
            scope.launch { registrarUsuario(estado, nombre, salon, giros, email, pass, telefono, atiende, acepto, error, enviando) }
        }, Modifier.fillMaxWidth(), enabled = !enviando.value, content = ComposableSingletonsApp.`crearSalonButton-4`)
        // Going back sets registrando to false.
        TextButton({ estado.registrando = false }, content = ComposableSingletonsApp.`yaTengoCuentaButton-20`)
    }
}
