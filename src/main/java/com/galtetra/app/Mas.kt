/*
 * Defines the entries of the "Más" menu and routes a chosen key to its screen. ListaFunciones
 * filters FUNCIONES for the user, first with conPlan and then with the finanzas permission, and
 * PantallaMas shows that list. Tapping an entry calls abrirFuncion with its clave, and
 * PantallaFuncion later maps the same clave to the screen composable.
 */
package com.galtetra.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.QuestionAnswer
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Spa
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material.icons.filled.Wallet
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Funciones de "Más"; `conPlan` quita las que el plan bloquea y suma Planes. */
val FUNCIONES = listOf(
    Funcion("colaboradores", "Equipo", "Tu gente, sus acuerdos y calificaciones.", Icons.Filled.Groups),
    Funcion("por_resolver", "Por resolver", "Cancelaciones y propuestas que esperan tu respuesta.", Icons.Filled.TaskAlt),
    Funcion("servicios", "Servicios", "Lo que ofreces, con precio y duración.", Icons.Filled.Spa),
    Funcion("insumos", "Insumos", "Lo que falta comprar y la compra en la tienda.", Icons.Filled.Inventory2),
    Funcion("proveedores", "Proveedores", "Dónde compras y qué te vende cada uno.", Icons.Filled.LocalShipping),
    Funcion("pendientes", "Mis pendientes", "Lo que te recuerdo hacer.", Icons.Filled.Checklist),
    Funcion("preguntas", "Preguntas", "Mensajes sobre las citas.", Icons.Filled.QuestionAnswer),
    Funcion("recordatorios", "Recordar citas", "Avisa por WhatsApp a quien viene.", Icons.Filled.Notifications),
    Funcion("finanzas", "Finanzas", "Lo que entró, lo que salió y lo que te quedó.", Icons.Filled.TrendingUp),
    Funcion("mis_gastos", "Mis gastos", "Lo de tu casa, aparte del negocio.", Icons.Filled.Wallet),
    Funcion("incidencias", "Incidencias", "Faltas, permisos y vacaciones.", Icons.Filled.EventBusy),
    Funcion("reglamento", "Reglamento", "Las reglas del salón.", Icons.Filled.Gavel),
    Funcion("cursos", "Mis cursos", "Bravas Academy, gratis con tu cuenta.", Icons.Filled.School),
    Funcion("perfil", "Mi perfil", "Tu foto, tu salón y tu cuenta.", Icons.Filled.Person),
)

/**
 * Each row opens its function through abrirFuncion. After conPlan has filtered by plan, "finanzas"
 * is also hidden unless the user has that permission.
 */
@Composable
fun ListaFunciones(estado: EstadoApp, u: Usuario) {
    // Finanzas, solo con el permiso "finanzas" (como el resumen del negocio en Mis gastos).
    FUNCIONES.conPlan(u).filter { it.clave != "finanzas" || u.tiene("finanzas") }.forEach { f ->
        ListItem({ Text(f.titulo) }, Modifier.clickable { abrirFuncion(estado, f.clave) },
            supportingContent = { Text(f.descripcion) }, leadingContent = { Icon(f.icono, null) })
    }
}

@Composable
fun PantallaMas(estado: EstadoApp) {
    // Without a signed-in user nothing is drawn.
    val u = estado.usuario ?: return
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Titulo("Más")
        ListaFunciones(estado, u)
    }
}

/** La sub-pantalla de "Más" abierta (`estado.subMas`). */
@Composable
fun PantallaFuncion(estado: EstadoApp, clave: String) {
    // The keys here must match the clave values in FUNCIONES, plus "planes". An unknown key shows
    // only a title whose back action clears estado.subMas.
    when (clave) {
        "colaboradores" -> PantallaEquipo(estado)
        "por_resolver" -> PantallaPorResolver(estado)
        "servicios" -> PantallaServicios(estado)
        "insumos" -> PantallaInsumos(estado)
        "proveedores" -> PantallaProveedores(estado)
        "pendientes" -> PantallaPendientes(estado)
        "preguntas" -> PantallaPreguntas(estado)
        "recordatorios" -> PantallaRecordatorios(estado)
        "finanzas" -> PantallaFinanzas(estado)
        "mis_gastos" -> PantallaMisGastos(estado)
        "incidencias" -> PantallaIncidencias(estado)
        "reglamento" -> PantallaReglamento(estado)
        "cursos" -> PantallaCursos(estado)
        "planes" -> PantallaPlanes(estado)
        "perfil" -> PantallaPerfil(estado)
        else -> Titulo(clave) { estado.subMas = null }
    }
}
