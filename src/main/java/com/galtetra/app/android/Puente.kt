package com.galtetra.app.android

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/** Puente que el motor usa vía `window.Android` (@JavascriptInterface). Los callbacks
 *  llegan en un hilo del WebView, así que se publican en el hilo principal. */
internal class Puente(private val mascota: MascotaWeb) {
    /**
     * Handler on the main looper, where the mascota state is updated.
     */
    private val main = Handler(Looper.getMainLooper())

    @JavascriptInterface fun dice(texto: String) { main.post { mascota.dice = texto } }
    @JavascriptInterface fun listo(version: String) {
        // An earlier error wins. A late "listo" must not hide it.
        main.post { if (mascota.estado != EstadoMascota.ERROR) mascota.estado = EstadoMascota.LISTO }
    }
    @JavascriptInterface fun error(mensaje: String) {
        // Only the first error is kept and later ones are ignored.
        main.post { if (mascota.error == null) { mascota.error = mensaje; mascota.estado = EstadoMascota.ERROR } }
    }
}
