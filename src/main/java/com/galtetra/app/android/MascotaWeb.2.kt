package com.galtetra.app.android

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import org.json.JSONObject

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
