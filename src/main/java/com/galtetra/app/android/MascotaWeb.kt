package com.galtetra.app.android

import android.content.Context
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.viewinterop.AndroidView
import com.galtetra.app.Marca
import com.galtetra.app.Mascota
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * La mascota en una WebView.
 *
 * El estado expone qué está pasando para que la pantalla muestre la imagen de
 * respaldo (Bravi dibujado) si no hay señal o si algo falla.
 */
class MascotaWeb : Mascota {
    internal var web: WebView? = null
    internal var listo = false
    private val pendientes = mutableListOf<String>()

    /**
     * These are Compose state, so changes redraw the fallback image.
     */
    var estado by mutableStateOf(EstadoMascota.CARGANDO)
        internal set
    var error by mutableStateOf<String?>(null)
        internal set

    override var saludo = false
    override var dice by mutableStateOf("")
        internal set

    override fun evento(nombre: String, contexto: Map<String, Any?>) {
        // Los nulls del contexto se filtran antes de mandarlo al muñeco.
        val nombreJs = JSONObject.quote(nombre)
        val datos = JSONObject(contexto.filterValues { it != null })
        correr("mente.evento($nombreJs, $datos)")
    }

    // Antes de que la página esté lista, los eventos se guardan (solo los tres
    // últimos) y se reproducen al cargar.
    private fun correr(js: String) {
        val w = web
        if (w == null || !listo) {
            pendientes.add(js)
            // Only the three most recent calls survive. If five events arrive before the page
            // loads, the first two are dropped and the last three are replayed in order.
            while (pendientes.size > 3) pendientes.removeAt(0)
        } else w.evaluateJavascript(js, null)
    }

    internal fun alCargar() {
        listo = true
        // Queued calls replay in arrival order. The queue is emptied so they never run twice.
        pendientes.forEach { web?.evaluateJavascript(it, null) }
        pendientes.clear()
    }

    /** Solo limpia si la vista soltada es la actual; otra puede haber tomado el relevo. */
    internal fun soltar(v: WebView) {
        // Identity check: the old view's release can run after the new view's factory has already
        // set web. Clearing unconditionally would detach the new view.
        if (web === v) {
            web = null
            listo = false
        }
    }

    @Composable
    override fun Vista(especie: String, conjunto: String, nombre: String, giro: String, fondo: Color, modifier: Modifier) {
        val ctx = LocalContext.current
        // The page is rebuilt only when one of these inputs changes. Because key(html) follows it,
        // a new page also means a new WebView.
        val html = remember(especie, conjunto, nombre, giro, fondo) {
            paginaMascota(ctx, especie, conjunto, nombre, giro, fondo)
        }

        // Watchdog: sin señal en 4 s.
        LaunchedEffect(html) {
            estado = EstadoMascota.CARGANDO
            delay(4_000)
            // Only a page still loading becomes SIN_SENAL. An ERROR or any other state set within
            // the 4 s is left as is. A new html restarts the wait.
            if (estado == EstadoMascota.CARGANDO) estado = EstadoMascota.SIN_SENAL
        }

        Box(modifier) {
            // La clave es el html: si cambia, la WebView se vuelve a montar.
            key(html) {
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = { c ->
                        WebView.setWebContentsDebuggingEnabled(false)
                        WebView(c).apply {
                            setBackgroundColor(fondo.toArgb()) // visible antes del primer cuadro
                            isVerticalScrollBarEnabled = false
                            isHorizontalScrollBarEnabled = false
                            overScrollMode = android.view.View.OVER_SCROLL_NEVER
                            contentDescription = "${if (especie == "muneco") "Bravo" else "Bravi"}, la mascota de la app. Tócala y reacciona."
                            with(settings) {
                                javaScriptEnabled = true
                                allowFileAccess = false
                                allowContentAccess = false
                            }
                            webViewClient = object : WebViewClient() {
                                override fun onPageFinished(v: WebView, url: String?) = alCargar()

                                // Ninguna navegación sale de la página del muñeco.
                                override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean = true
                            }
                            webChromeClient = object : WebChromeClient() {
                                override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                                    // Only the first console error is kept. Returning true marks
                                    // every message as handled.
                                    if (m.messageLevel() == ConsoleMessage.MessageLevel.ERROR && error == null) {
                                        error = "${m.message()} (línea ${m.lineNumber()})"
                                        estado = EstadoMascota.ERROR
                                    }
                                    return true
                                }
                            }
                            // Page scripts reach Puente through the global name Android.
                            addJavascriptInterface(Puente(this@MascotaWeb), "Android")
                            web = this
                            // A new view starts not ready, so events queue until its page finishes
                            // loading. Otherwise they would run against a blank page.
                            listo = false
                            // Las rutas relativas de la página se resuelven contra los assets.
                            loadDataWithBaseURL("file:///android_asset/bravi/", html, "text/html", "utf-8", null)
                        }
                    },
                    onRelease = { v -> soltar(v); v.destroy() },
                )
            }

            // Bravi dibujado encima si no hay señal o la página falló.
            if (estado == EstadoMascota.SIN_SENAL || estado == EstadoMascota.ERROR) {
                Image(
                    painter = painterResource(R.drawable.muneca_bravas),
                    contentDescription = "Bravi",
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(Marca.espacioS),
                    alignment = Alignment.BottomCenter,
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}

/**
 * Holds the engine script for the life of the process, so the asset is read only on the first page
 * build.
 */
private var motorCache: String? = null

/**
 * toArgb packs alpha in the top byte. The mask keeps only RGB, so opaque white gives "#FFFFFF" and
 * any transparency is dropped.
 */
private fun cssColor(c: Color): String = "#%06X".format(c.toArgb() and 0xFFFFFF)

/** Página HTML que alberga el motor del avatar (assets/bravi/bravi-motor.js). El motor
 *  se embebe tal cual; el puente JS→Kotlin informa listo/dice/error. */
private fun paginaMascota(
    context: Context,
    especie: String,
    conjunto: String?,
    nombre: String,
    giro: String,
    fondo: Color,
): String {
    // `use` closes the asset stream after reading.
    val motor = motorCache ?: context.assets.open("bravi/bravi-motor.js")
        .bufferedReader().use { it.readText() }
        .also { motorCache = it }
    return "<!doctype html><html><head><meta charset=\"utf-8\">" +
        "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">" +
        "<style>html,body{margin:0;width:100%;height:100%;background:${cssColor(fondo)}" +
        ";overflow:hidden;-webkit-tap-highlight-color:transparent;-webkit-user-select:none;user-select:none}" +
        "#c{position:fixed;left:0;top:0;right:0;bottom:0;display:flex;align-items:flex-end;justify-content:center}" +
        // Alto fijo a una fracción del contenedor y ancho natural del SVG.
        "#c svg{height:76%!important;width:auto!important;max-width:none!important}" +
        "</style></head><body><div id=\"c\"></div>" +
        "<script>window.onerror=function(m,s,l){if(window.Android)Android.error(String(m)+' (línea '+l+')');};</script>" +
        "<script>$motor</script>" +
        "<script>try{var bravi=new Bravi(document.getElementById('c'),{llenar:true,especie:${JSONObject.quote(especie)},conjunto:${JSONObject.quote(conjunto)}});" +
        "var mente=new Bravi.Mente(bravi,{nombre:${JSONObject.quote(nombre)},giro:${JSONObject.quote(giro)}," +
        "onDice:function(t){if(window.Android)Android.dice(t)}});if(window.Android)Android.listo(Bravi.VERSION);" +
        "}catch(e){if(window.Android)Android.error(String(e&&e.message||e));}</script></body></html>"
}
