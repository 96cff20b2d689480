/*
 * Holds reusable composable lambdas for a small check icon and four button captions, each stored
 * once so recomposition reuses the same instance rather than creating a new lambda.
 */
package com.galtetra.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsPlanes {
  val `lambda-1`: @Composable (() -> Unit) = @Composable {
      // The icon is fixed at 16 dp and has no content description, so accessibility services
      // announce nothing for it.
      Icon(Icons.Filled.CheckCircle, null, Modifier.size(16.dp))
  }

  val `lambda-2`:
      @Composable (RowScope.() -> Unit) = @Composable {
      Text("Hablemos")
  }

  val `lambda-3`:
      @Composable (RowScope.() -> Unit) = @Composable {
      // Only this caption is set bold, which makes it stand out from the other captions here.
      Text(text = "Activar prueba",
          fontWeight = FontWeight.Bold)
  }

  val `lambda-4`:
      @Composable (RowScope.() -> Unit) = @Composable {
      Text("Ahora no")
  }

  val `lambda-5`:
      @Composable (RowScope.() -> Unit) = @Composable {
      Text("Ver planes")
  }
}
