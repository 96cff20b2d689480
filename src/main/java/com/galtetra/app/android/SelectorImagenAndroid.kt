/*
 * Bridges Android's photo picker to the suspending SelectorImagen interface. elegir stores a
 * one-shot callback, launches the picker and suspends until the registered result callback resumes
 * it with the chosen URI. It then reads the bytes on the IO dispatcher.
 */
package com.galtetra.app.android

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.galtetra.app.ImagenElegida
import com.galtetra.app.SelectorImagen
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/** Selector de fotos de Android; se crea en onCreate, antes de que la actividad arranque. */
class SelectorImagenAndroid(private val actividad: ComponentActivity) : SelectorImagen {
    private var pendiente: ((Uri?) -> Unit)? = null
    /**
     * The result callback consumes pendiente and clears it, so each stored callback runs once.
     */
    private val lanzador = actividad.registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        pendiente?.invoke(uri); pendiente = null
    }

    /** Null si la persona cancela o la imagen no se puede leer. */
    override suspend fun elegir(): ImagenElegida? {
        // A cancelled pick resumes with null and returns before any read is attempted.
        val uri = suspendCancellableCoroutine<Uri?> { c ->
            pendiente = { c.resume(it) }
            lanzador.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        } ?: return null
        return withContext(Dispatchers.IO) {
            val r = actividad.contentResolver
            val bytes = runCatching { r.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() ?: return@withContext null
            // Falls back to image/jpeg when the resolver reports no type.
            ImagenElegida(bytes, r.getType(uri) ?: "image/jpeg")
        }
    }
}
