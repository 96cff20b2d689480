/*
 * Draws the signed-in shell: a bottom bar of sections chosen by seccionesDe, a floating button for
 * staff, the current screen and any open sheets, all driven by fields of EstadoApp. The body picks
 * one screen by precedence: an open client record, then an open function sub-screen, then the
 * selected section. Clearing fichaClienta and subMas is what returns to a tab. Sheets are drawn
 * after the Scaffold from independent flags, and MenuFunciones closes itself before raising the
 * flag of whatever was chosen from it.
 */
package com.galtetra.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter

/** Con sesión: barra de secciones del rol, botón de funciones y las hojas abiertas. */
@Composable
internal fun Principal(estado: EstadoApp, u: Usuario, muneca: Painter) {
    // Un aviso tocado abre su pantalla (agenda o mis pendientes).
    LaunchedEffect(estado.destino) {
        // A tapped notice's destino is handled here. "agenda" clears the overlays and selects the
        // Agenda tab. "mis_pendientes" goes through abrirFuncion, so seccionAntes gets recorded.
        // Any other value is ignored.
        when (estado.destino) {
            "agenda" -> { estado.subMas = null; estado.fichaClienta = null; estado.seccion = Seccion.Agenda }
            "mis_pendientes" -> abrirFuncion(estado, "pendientes")
        }
        // Resetting to null lets the same destination fire again later; the relaunch keyed on null
        // matches no branch.
        estado.destino = null
    }
    // Los avisos de Bravi necesitan permiso de notificaciones (Android 13+); se pide al entrar.
    LaunchedEffect(Unit) { estado.telefono?.pedirPermisoAvisos() }
    // Clients get two tabs (MisVisitas, Perfil); every other account gets five.
    val secciones = seccionesDe(u)
    Scaffold(
        bottomBar = {
            NavigationBar {
                // A tab shows selected only when no sub-screen or client record covers it; tapping
                // one also drops any open thread.
                secciones.forEach { s ->
                    NavigationBarItem(
                        selected = estado.seccion == s && estado.subMas == null && estado.fichaClienta == null,
                        onClick = { estado.subMas = null; estado.fichaClienta = null; estado.hiloAbierto = null; estado.seccion = s },
                        icon = { Icon(s.icono, null) }, label = { Text(s.titulo) },
                    )
                }
            }
        },
        floatingActionButton = {
            if (!u.esCliente && estado.subMas == null && estado.fichaClienta == null)
                FloatingActionButton({ estado.menuFunciones = true }) { Icon(Icons.Filled.Add, "Funciones") }
        },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            // BarraPlan sits above the screen, and the weighted Box takes all the remaining
            // height.
            BarraPlan(estado)
            Box(Modifier.weight(1f)) {
                // Copied into locals so the null checks smart-cast; the record outranks the
                // sub-screen.
                val ficha = estado.fichaClienta
                val sub = estado.subMas
                when {
                    ficha != null -> FichaClienta(estado, ficha)
                    sub != null -> PantallaFuncion(estado, sub)
                    else -> when (estado.seccion) {
                        Seccion.Inicio -> PantallaInicio(estado)
                        Seccion.Agenda -> PantallaAgenda(estado)
                        Seccion.Cobros -> PantallaCobros(estado)
                        Seccion.Clientas -> PantallaClientas(estado)
                        Seccion.MisVisitas -> PantallaMisVisitas(estado)
                        Seccion.Perfil -> PantallaPerfil(estado)
                        Seccion.Mas -> PantallaMas(estado)
                    }
                }
            }
        }
    }
    // Each flag is checked on its own, so more than one sheet can be composed at the same time.
    if (estado.menuFunciones) MenuFunciones(estado, u)
    if (estado.hojaCobroAbierta) HojaCobro(estado)
    if (estado.abrirNuevaCita) HojaNuevaCita(estado)
    if (estado.abrirNuevaClienta) HojaNuevaClienta(estado)
}

/** Hoja del botón +: lo de todos los días y las funciones del plan. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MenuFunciones(estado: EstadoApp, u: Usuario) {
    // Swiping down or tapping outside only clears menuFunciones.
    ModalBottomSheet(onDismissRequest = { estado.menuFunciones = false }) {
        // Scrollable because ListaFunciones adds rows after the three fixed ones.
        Column(Modifier.verticalScroll(rememberScrollState())) {
            // Each of these three items clears menuFunciones before opening its target, so the
            // menu sheet is gone when the next sheet appears.
            ListItem({ Text("Nuevo cobro") }, Modifier.clickable { estado.menuFunciones = false; estado.abrirCobro() },
                leadingContent = ComposableSingletonsApp.`addIcon-24`)
            ListItem({ Text("Nueva cita") }, Modifier.clickable { estado.menuFunciones = false; estado.abrirNuevaCita = true },
                leadingContent = { Icon(Icons.Filled.CalendarMonth, null) })
            ListItem({ Text(u.voz.nueva) }, Modifier.clickable { estado.menuFunciones = false; estado.abrirNuevaClienta = true },
                leadingContent = { Icon(Icons.Filled.PersonAdd, null) })
            ListaFunciones(estado, u)
        }
    }
}
