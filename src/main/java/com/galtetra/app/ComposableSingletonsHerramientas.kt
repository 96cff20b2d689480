/*
 * Holds fixed pieces of Compose UI content (button labels, an add icon, field labels and a
 * placeholder, and two share rows) as lambdas stored once in a singleton, so a screen can pass the
 * same instance on each recomposition instead of building a new one. Lambdas typed with a RowScope
 * receiver suit row-based content slots such as Material3 button content. The plain ones suit
 * icon, label or placeholder slots. None captures local state, and none depends on call order.
 */
package com.galtetra.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Shared, capture-free composable content used by the Herramientas screen. */
object ComposableSingletonsHerramientas {
    /**
     * JvmName fixes the JVM getter name for this property, with the dollar signs escaped in the
     * string literal.
     */
    @get:JvmName("getLambda\$2053569302\$shared")
    val `lambda$2053569302`: @Composable (RowScope.() -> Unit) = {
        Text("Ya lo hice")
    }

    @get:JvmName("getLambda\$937891455\$shared")
    val `lambda$937891455`: @Composable (RowScope.() -> Unit) = {
        Text("Pausar")
    }

    @get:JvmName("getLambda\$1548302733\$shared")
    val `lambda$1548302733`: @Composable (RowScope.() -> Unit) = {
        Text("Reanudar")
    }

    /**
     * The color is read from MaterialTheme when this runs, so it follows the error color of
     * whichever theme encloses the caller.
     */
    @get:JvmName("getLambda\$_1118072818\$shared")
    val `_lambda$_1118072818`: @Composable (RowScope.() -> Unit) = {
        Text("Borrar", color = MaterialTheme.colorScheme.error)
    }

    /**
     * The content description "Nuevo pendiente" is the text accessibility services announce for
     * this icon.
     */
    @get:JvmName("getLambda\$_1057804454\$shared")
    val `_lambda$_1057804454`: @Composable () -> Unit = {
        Icon(Icons.Filled.Add, "Nuevo pendiente")
    }

    @get:JvmName("getLambda\$_1576789191\$shared")
    val `_lambda$_1576789191`: @Composable () -> Unit = {
        Text("Comprar acrílico rosa")
    }

    @get:JvmName("getLambda\$_739994248\$shared")
    val `_lambda$_739994248`: @Composable () -> Unit = {
        Text("¿Qué te recuerdo?")
    }

    @get:JvmName("getLambda\$852052315\$shared")
    val `lambda$852052315`: @Composable () -> Unit = {
        Text("Otra fecha")
    }

    /**
     * A null content description marks the 16 dp icon as decorative, so screen readers skip it.
     */
    @get:JvmName("getLambda\$_1125145928\$shared")
    val `_lambda$_1125145928`: @Composable () -> Unit = {
        Icon(Icons.Filled.CalendarMonth, null, Modifier.size(16.dp))
    }

    @get:JvmName("getLambda\$1604377121\$shared")
    val `lambda$1604377121`: @Composable () -> Unit = {
        Text("Nota (opcional)")
    }

    @get:JvmName("getLambda\$1307927138\$shared")
    val `lambda$1307927138`: @Composable (RowScope.() -> Unit) = {
        Text("Guardar", fontWeight = FontWeight.Bold)
    }

    @get:JvmName("getLambda\$_65660716\$shared")
    val `_lambda$_65660716`: @Composable (RowScope.() -> Unit) = {
        Text("Listo")
    }

    @get:JvmName("getLambda\$3987158\$shared")
    val `lambda$3987158`: @Composable (RowScope.() -> Unit) = {
        Text("Cancelar")
    }

    /**
     * Within the RowScope, the 18 dp icon, the 8 dp spacer and the bold label are placed side by
     * side in that order.
     */
    @get:JvmName("getLambda\$1197174096\$shared")
    val `lambda$1197174096`: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Filled.Chat, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Mandar por WhatsApp", fontWeight = FontWeight.Bold)
    }

    /**
     * This follows the same icon, 8 dp gap and label layout as the row above, but the label uses
     * the default font weight.
     */
    @get:JvmName("getLambda\$_154475310\$shared")
    val `_lambda$_154475310`: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Filled.Share, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Compartir en otra app")
    }

    @get:JvmName("getLambda\$596144157\$shared")
    val `lambda$596144157`: @Composable (RowScope.() -> Unit) = {
        Text("Ver cómo se ve")
    }
}
