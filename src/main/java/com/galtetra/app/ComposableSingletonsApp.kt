/*
 * Holds fixed Compose content lambdas, each stored once in a val so every screen that uses one
 * gets the same instance instead of a new lambda on each recomposition. Lambdas with a RowScope
 * receiver fill button content slots, where their children are laid out in a row. The plain ones
 * fill slots that take a composable with no receiver, such as text field labels and placeholders.
 * None keeps state or takes parameters, so each shows the same text and icons wherever it is
 * placed; only colors and typography are read from MaterialTheme when they compose.
 */
package com.galtetra.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

object ComposableSingletonsApp {
  /**
   * The same text appears again in correoLabel-16; the two are separate values, so editing one
   * leaves the other unchanged.
   */
  val `labelCorreo-1`: @Composable () -> Unit = { Text("Correo") }
  val `labelContrasena-2`: @Composable () -> Unit = { Text("Contraseña") }
  val `olvideContrasenaButton-3`: @Composable RowScope.() -> Unit = { Text("Olvidé mi contraseña") }
  val `crearSalonButton-4`: @Composable RowScope.() -> Unit = {
    Text("Crear mi salón gratis", fontWeight = FontWeight.Bold)
  }

  val `actualizarButton-5`: @Composable RowScope.() -> Unit = {
    Text("Actualizar", fontWeight = FontWeight.Bold)
  }

  /**
   * Unlike most icons here, this one has a description, so accessibility services announce it as
   * "Después"; no text sits beside it to carry that meaning.
   */
  val `closeIconDespues-6`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Close, contentDescription = "Después")
  }

  val `actualizarAhoraButton-7`: @Composable RowScope.() -> Unit = {
    Text("Actualizar ahora", fontWeight = FontWeight.Bold)
  }

  val `eliminarCuentaText-8`: @Composable () -> Unit = { Text("Eliminar mi cuenta") }
  val `tuContrasenaLabel-9`: @Composable () -> Unit = { Text("Tu contraseña") }
  val `escribeEliminarText-10`: @Composable () -> Unit = { Text("Escribe ELIMINAR") }
  /**
   * The error color is read from MaterialTheme when this composes, so it follows whatever color
   * scheme is active around the button rather than a fixed value.
   */
  val `eliminarSiempreButton-11`: @Composable RowScope.() -> Unit = {
    Text(
      "Eliminar para siempre", color = MaterialTheme.colorScheme.error,
      fontWeight = FontWeight.Bold
    )
  }

  val `cancelarButton-12`: @Composable RowScope.() -> Unit = { Text("Cancelar") }
  val `tuNombreLabel-13`: @Composable () -> Unit = { Text("Tu nombre") }
  val `nombreSalonLabel-14`: @Composable () -> Unit = { Text("Nombre de tu salón o negocio") }
  val `whatsappLabel-15`: @Composable () -> Unit = { Text("WhatsApp del negocio (opcional)") }
  val `correoLabel-16`: @Composable () -> Unit = { Text("Correo") }
  val `contrasenaHint-17`: @Composable () -> Unit = { Text("Contraseña (mínimo 10 caracteres)") }
  val `avisoPrivacidadButton-18`: @Composable RowScope.() -> Unit = { Text("Aviso de privacidad") }
  val `terminosButton-19`: @Composable RowScope.() -> Unit = { Text("Términos") }
  val `yaTengoCuentaButton-20`: @Composable RowScope.() -> Unit = { Text("Ya tengo cuenta") }
  /**
   * The RowScope receiver places the icon, a 6 dp gap and the text side by side in the button's
   * row; the icon's null description marks it as decorative, so only "Cobrar" is announced.
   */
  val `cobrarButton-21`: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Filled.Add, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text("Cobrar")
  }

  val `agendaButton-22`: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Filled.CalendarMonth, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text("Agenda")
  }

  val `nuevoCobroText-23`: @Composable () -> Unit = { Text("Nuevo cobro") }
  val `addIcon-24`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Add, contentDescription = null)
  }

  val `cerrarButton-25`: @Composable RowScope.() -> Unit = { Text("Cerrar") }
  val `pedirCancelacionButton-26`: @Composable RowScope.() -> Unit = {
    Text(
      "Pedir cancelación",
      color = MaterialTheme.colorScheme.error
    )
  }

  val `entendidoButton-27`: @Composable RowScope.() -> Unit = { Text("Entendido") }
  val `conceptoLabel-28`: @Composable () -> Unit = { Text("Concepto") }
  val `montoLabel-29`: @Composable () -> Unit = { Text("Monto") }
  /**
   * Shown for the amount field; dollarSign-32 holds identical content as a separate value, so each
   * prefix can change alone.
   */
  val `dollarSignMonto-30`: @Composable () -> Unit = { Text("$") }
  val `propinaLabel-31`: @Composable () -> Unit = { Text("Propina") }
  val `dollarSign-32`: @Composable () -> Unit = { Text("$") }
  /**
   * Icon size and gap come from Marca spacing values rather than the fixed 6 dp used in
   * cobrarButton-21 and agendaButton-22, so they change when those values change.
   */
  val `propinaInfo-33`: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Filled.Lock, contentDescription = null, modifier = Modifier.size(Marca.espacioM))
    Spacer(Modifier.width(Marca.espacioS))
    Text(
      "¿Te dejaron propina? Súmala al monto. Anotarla aparte es de Profesional.",
      style = MaterialTheme.typography.bodySmall
    )
  }

  val `buscarPlaceholder-34`: @Composable () -> Unit = { Text("Buscar por nombre o teléfono") }
  val `searchIcon-35`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Search, contentDescription = null)
  }

  val `personAddIcon-36`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.PersonAdd, contentDescription = null)
  }

  val `nombreLabel-37`: @Composable () -> Unit = { Text("Nombre") }
  val `telefonoLabel-38`: @Composable () -> Unit = { Text("Teléfono (WhatsApp)") }
  val `correoOpcionalLabel-39`: @Composable () -> Unit = { Text("Correo (opcional)") }
  val `cumpleanosLabel-40`: @Composable () -> Unit = { Text("Cumpleaños DD/MM (opcional)") }
  /**
   * The auto-mirrored arrow flips in right-to-left layouts; "Volver" is what accessibility
   * services read, since no text accompanies it.
   */
  val `arrowBackVolver-41`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "Volver"
    )
  }

  val `quitarButton-42`: @Composable RowScope.() -> Unit = { Text("Quitar") }
  val `avisoPrivacidadButton-43`: @Composable RowScope.() -> Unit = { Text("Aviso de privacidad") }
  val `terminosUsoButton-44`: @Composable RowScope.() -> Unit = { Text("Términos de uso") }
  val `cerrarSesionButton-45`: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.Logout, contentDescription = null)
    Spacer(Modifier.width(Marca.espacioS))
    Text("Cerrar sesión")
  }

  val `eliminarCuentaButton-46`: @Composable RowScope.() -> Unit = {
    Text(
      "Eliminar mi cuenta",
      color = MaterialTheme.colorScheme.error
    )
  }

  /**
   * Same content as quitarButton-42, and like avisoPrivacidadButton-43 beside -18, kept as a
   * separate value so each screen's button can be edited on its own.
   */
  val `quitarButton-47`: @Composable RowScope.() -> Unit = { Text("Quitar") }
  val `catalogoButton-48`: @Composable RowScope.() -> Unit = { Text("Mi catálogo en línea") }
}
