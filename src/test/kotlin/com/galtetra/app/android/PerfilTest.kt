/*
 * UI tests of the profile screen: the notification permission asked at sign-in, uploading and
 * removing a photo and a logo, theme and mascot, the mascot's fallback image, sharing the catalog,
 * and the privacy link. Image picking is simulated by waiting for the activity-for-result request
 * and answering it with a temp-file URI. Server effects are checked by signing in again through
 * Servidor and searching the returned JSON text. ultimaLiga reads the link from the next started
 * intent, whether that intent opens a link directly or shares it.
 */
package com.galtetra.app.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import com.galtetra.app.LIGA_PRIVACIDAD
import com.galtetra.app.Servidor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Perfil: foto, logo, tema, mascota, catálogo y ligas legales. */
@RunWith(RobolectricTestRunner::class)
class PerfilTest : PruebaApp() {
    private fun abrirPerfil() {
        entrar("duena@salon.test", "duena-12345", "Más")
        tocar("Más")
        // Scrolls the entry into view before tocar looks for it.
        compose.onNodeWithText("Mi perfil").performScrollTo()
        tocar("Mi perfil")
        esperarTexto("Cambiar foto")
    }

    /** Contesta al selector de fotos con una imagen de verdad, como lo haría el de Android. */
    private fun elegirImagen() {
        // Writes a short fixed byte sequence to a temp file with a .png name, to serve as the
        // picked image.
        val png = File.createTempFile("foto", ".png").apply { writeBytes(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 13, 10, 26, 10, 0, 0, 0, 13)) }
        // The picker request may start only after recomposition, so this polls with peek, which
        // leaves the request queued for the next line to take.
        compose.waitUntil(5_000) { shadowOf(compose.activity).peekNextStartedActivityForResult() != null }
        val pedido = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
    }

    /**
     * For a direct intent, returns its data URI. For one with no data, returns the EXTRA_TEXT of
     * the intent wrapped in EXTRA_INTENT. Returns null when nothing was started, and each call
     * consumes one intent.
     */
    private fun ultimaLiga(): String? = shadowOf(compose.activity).nextStartedActivity?.let { it.dataString ?: (it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))?.getStringExtra(Intent.EXTRA_TEXT) }

    @Test
    fun pidePermisoDeAvisosAlEntrar() {
        entrar("duena@salon.test", "duena-12345", "Más")
        compose.waitForIdle()
        // Only needs POST_NOTIFICATIONS to be among the permissions of the activity's latest
        // request.
        assertTrue(shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
    }

    @Test
    fun subeYQuitaSuFoto() {
        abrirPerfil()
        tocar("Cambiar foto")
        elegirImagen()
        esperarTexto("Quitar")
        tocar("Quitar")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Quitar")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun cambiaElLogoDelSalon() {
        abrirPerfil()
        tocar("Cambiar logo")
        elegirImagen()
        esperarTexto("Quitar")
        // A new login returns the user JSON. A logo value starting with http there shows the
        // upload was saved. The match is on exact text, including one space after the colon.
        assertTrue(Servidor.llamar("POST", "/auth/login", """{"email":"duena@salon.test","password":"duena-12345"}""").contains("\"logo\": \"http"))
    }

    @Test
    fun eligeTemaYMascota() {
        abrirPerfil()
        tocar("Bravas Origins")
        tocar("Bravo")
        // Polls the login response until the server holds the chosen mascot value.
        compose.waitUntil(10_000) { Servidor.llamar("POST", "/auth/login", """{"email":"duena@salon.test","password":"duena-12345"}""").contains("\"mascota\": \"bravo\"") }
        tocar("Ninguna")
        compose.waitUntil(10_000) { Servidor.llamar("POST", "/auth/login", """{"email":"duena@salon.test","password":"duena-12345"}""").contains("\"mascota\": \"ninguna\"") }
        // Y que la app ya leyó su usuario de nuevo: salir de Perfil antes cancelaría esa lectura.
        compose.waitUntil(10_000) { estado().usuario?.salon?.mascota == "ninguna" }
        tocar("Inicio")
        // With the mascot set to none, Inicio must end up with no text containing "te dice".
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("te dice", substring = true)).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun laMascotaSinSenalMuestraSuImagen() {
        entrar("duena@salon.test", "duena-12345", "Más")
        // El WebView de Robolectric no corre la página: pasado el plazo se ve la imagen de Bravi.
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Bravi")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun comparteSuCatalogo() {
        abrirPerfil()
        compose.onNodeWithText("Mi catálogo en línea").performScrollTo()
        tocar("Mi catálogo en línea")
        esperarTexto("Compartir en otra app")
        tocar("Compartir en otra app")
        // Sharing carries the catalog URL as text. The messaging option opens a wa.me link, and
        // the preview opens the catalog URL directly.
        assertTrue(ultimaLiga()!!.contains("/publico/catalogo/"))
        tocar("Mandar por WhatsApp")
        assertTrue(ultimaLiga()!!.startsWith("https://wa.me/"))
        tocar("Ver cómo se ve")
        assertTrue(ultimaLiga()!!.contains("/publico/catalogo/"))
    }

    @Test
    fun abreElAvisoDePrivacidad() {
        abrirPerfil()
        compose.onNodeWithText("Aviso de privacidad").performScrollTo()
        tocar("Aviso de privacidad")
        // The privacy entry must open exactly the LIGA_PRIVACIDAD constant.
        assertEquals(LIGA_PRIVACIDAD, ultimaLiga())
    }
}
