package com.galtetra.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
private fun BarraAvance(pct: Int, modifier: Modifier = Modifier) {
    Box(modifier.height(8.dp).clip(RoundedCornerShape(99.dp))
        .background(MaterialTheme.colorScheme.surfaceVariant)) {
        // Clamps the fill fraction so out-of-range values stay inside the track: 40 gives 0.4 of
        // the width, 150 gives a full bar, -5 gives an empty one.
        Box(Modifier.fillMaxWidth(pct.coerceIn(0, 100) / 100f).fillMaxHeight()
            .clip(RoundedCornerShape(99.dp)).background(MaterialTheme.colorScheme.primary))
    }
}

/**
 * Devuelve una acción que abre la academia en el navegador desde una corrutina;
 * si no se puede abrir, avisa con [error].
 */
@Composable
private fun rememberAbrirAcademy(
    estado: EstadoApp,
    error: (String) -> Unit,
): () -> Unit {
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()

    return remember(scope, estado, uriHandler, error) {
        {
            scope.launch {
                val usuario = estado.rol
                val secreto = FirebaseAuthService.obtenerSecretoSeguro(estado.sesion.projectId)

                // Without a role or a secret no signature can be built, so the URL is built
                // unsigned and asks to authenticate.
                val url = if (usuario == null || secreto == null) {
                    AcademyUrl.construir(usuario, estado.foroEmail, esperarAutenticar = true)
                } else {
                    val ts = System.currentTimeMillis()
                    // Signs "user:timestamp:email" with the timestamp in milliseconds; a missing
                    // email signs as an empty segment.
                    val sig = FirebaseAuthService.hmacSha256(
                        "${usuario}:$ts:${estado.foroEmail ?: ""}", secreto,
                    )
                    AcademyUrl.construir(
                        usuario = usuario, foroEmail = estado.foroEmail,
                        hmacUser = usuario, hmacTs = ts, hmacSig = sig,
                    )
                }
                val urlConMarca = AcademyUrl.conMarca(url)
                // A failure to open the URL is reported through error instead of propagating out
                // of the coroutine.
                runCatching { uriHandler.openUri(urlConMarca) }
                    .onFailure { error("No se pudo abrir la academia.") }
            }
        }
    }
}
