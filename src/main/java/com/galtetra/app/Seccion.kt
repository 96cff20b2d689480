/*
 * Defines the app's sections, each paired with the title shown to the user and a filled Material
 * icon. Declaration order sets each entry's ordinal and the order of entries().
 */
package com.galtetra.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.vector.ImageVector

/** Secciones de la app, con su título e icono. */
enum class Seccion(val titulo: String, val icono: ImageVector) {
    Inicio("Inicio", Icons.Filled.Dashboard),
    Agenda("Agenda", Icons.Filled.CalendarMonth),
    Cobros("Cobros", Icons.Filled.Payments),
    Clientas("Clientas", Icons.Filled.Groups),
    /**
     * The title differs from the constant name, so code that shows text must read titulo rather
     * than name.
     */
    MisVisitas("Mis visitas", Icons.Filled.Favorite),
    Perfil("Perfil", Icons.Filled.Person),
    /**
     * The title "Más" has an accent that the constant name Mas lacks.
     */
    Mas("Más", Icons.Filled.Menu),
}
