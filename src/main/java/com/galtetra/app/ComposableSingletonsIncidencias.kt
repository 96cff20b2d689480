/*
 * Holds fixed composable lambdas, each drawing one static label or icon and stored once, so every
 * caller reuses the same instance across recompositions. The properties with a RowScope receiver
 * match the content slot of Material 3 buttons, while the plain ones fit slots that give no row
 * scope.
 */
package com.galtetra.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsIncidencias {
  val `lambda-1`:
      @Composable (RowScope.() -> Unit) = @Composable {
      Text("Aprobar")
  }

  val `lambda-2`:
      @Composable (RowScope.() -> Unit) = @Composable {
      Text("Rechazar")
  }

  val `lambda-3`:
      @Composable (RowScope.() -> Unit) = @Composable {
      Text("Retirar solicitud")
  }

  val `lambda-4`: @Composable (() -> Unit) = @Composable {
      // A null content description means accessibility services get no text for this icon.
      Icon(Icons.Filled.Add, null)
  }

  val `lambda-5`: @Composable (() -> Unit) = @Composable {
      Text("Minutos")
  }

  val `lambda-6`: @Composable (() -> Unit) = @Composable {
      Text("Monto")
  }

  val `lambda-7`:
      @Composable (RowScope.() -> Unit) = @Composable {
      Text("Listo")
  }

  val `lambda-8`:
      @Composable (RowScope.() -> Unit) = @Composable {
      Text("Cancelar")
  }
}
