/*
 * Covers session and account flows against the server that PruebaApp resets for each test:
 * password sign-in and its error, sign-up with and without accepting the terms, switching salons
 * and signing out, and deleting the account. Separate classes cover a one-use sign-in link, a link
 * that was already used, resuming a saved session after the activity is recreated, and forced and
 * optional update notices. Classes needing setup before launch override antesDeArrancar, which the
 * base rule runs first, or intentInicial to change the launch intent.
 */
package com.galtetra.app.android

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.galtetra.app.Servidor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sesión y cuenta: entrar, crear el salón, enlace de entrada, reanudar, cambiar de salón, salir, eliminar, versión. */
@RunWith(RobolectricTestRunner::class)
class SesionTest : PruebaApp() {
    private fun abrirPerfil() {
        tocar("Más")
        // This explicit scroll fails loudly if Mi perfil cannot be reached, unlike the scroll
        // inside tocar, whose errors are ignored.
        compose.onNodeWithText("Mi perfil").performScrollTo()
        tocar("Mi perfil")
        // Waiting for Cerrar sesión confirms the profile is open before the caller acts.
        esperarTexto("Cerrar sesión")
    }

    /** Abre "Crear mi salón gratis" y llena los datos, sin aceptar todavía. */
    private fun llenarRegistro() {
        tocar("Crear mi salón gratis")
        esperarTexto("Crea tu salón")
        escribir("Tu nombre", "Rosa Nueva")
        escribir("Nombre de tu salón o negocio", "Estudio Rosa")
        escribir("Correo", "rosa@nuevo.test")
        // The password has 11 characters, which meets the 10-character minimum shown in the label.
        escribir("Contraseña (mínimo 10 caracteres)", "rosa-123456")
    }

    @Test
    fun entraConCorreoYContrasena() {
        entrar("duena@salon.test", "duena-12345", "Más")
    }

    @Test
    fun contrasenaEquivocadaMuestraElMensaje() {
        // entrar's last argument is only the text to wait for, so here it waits for the error
        // instead of the main menu.
        entrar("duena@salon.test", "otra-cosa-123", "Correo o contraseña incorrectos.")
    }

    @Test
    fun creaSuSalonYVeLaBienvenida() {
        llenarRegistro()
        tocar("Acepto el aviso de privacidad y los términos")
        // The button that opened the form has the same label and now submits it; tocar taps the
        // first node with that text.
        tocar("Crear mi salón gratis")
        esperarTexto("Bienvenida, Rosa", substring = true)
        // La bienvenida se va sola y deja usar la app.
        esperarQueNoEste("Bienvenida, Rosa", substring = true)
        tocar("Más")
        esperarTexto("Mi perfil")
    }

    @Test
    fun registroSinAceptarMuestraElError() {
        llenarRegistro()
        // This submits without tapping the acceptance option.
        tocar("Crear mi salón gratis")
        esperarTexto("Para crear tu salón acepta el aviso de privacidad y los términos.")
    }

    @Test
    fun cambiaDeSalonYSale() {
        entrar("duena@salon.test", "duena-12345", "Más")
        abrirPerfil()
        esperarTexto("Salón Bravas Centro")
        tocar("Entrar a Salón Bravas Norte")
        // Cambiar foto belongs to the profile, so its disappearance shows the switch left the
        // profile before it is reopened.
        esperarQueNoEste("Cambiar foto")
        abrirPerfil()
        esperarTexto("Salón Bravas Norte")
        compose.onNodeWithText("Cerrar sesión").performScrollTo()
        tocar("Cerrar sesión")
        esperarTexto("Entra a tu salón")
    }

    @Test
    fun eliminaSuCuenta() {
        entrar("ana@salon.test", "ana-1234567", "Más")
        abrirPerfil()
        compose.onNodeWithText("Eliminar mi cuenta").performScrollTo()
        tocar("Eliminar mi cuenta")
        escribir("Tu contraseña", "ana-1234567")
        escribir("Escribe ELIMINAR", "ELIMINAR")
        tocar("Eliminar para siempre")
        esperarTexto("Tu cuenta fue eliminada.")
        // A direct login with the deleted account's old password must get a reply containing
        // "credenciales" rather than a session.
        assertEquals(true, Servidor.llamar("POST", "/auth/login", """{"email":"ana@salon.test","password":"ana-1234567"}""").contains("credenciales"))
    }
}

/** Entrar con un enlace bravas://entrar?c=… de un solo uso. */
@RunWith(RobolectricTestRunner::class)
class EnlaceTest : PruebaApp() {
    /**
     * The same literal code is used up beforehand in EnlaceUsadoTest, so the two classes depend on
     * this value matching.
     */
    private val codigo = "codigoDePrueba_0123456789abcdef0"
    /**
     * ACTION_VIEW with data makes MainActivity receive the link as soon as it launches.
     */
    override fun intentInicial() = super.intentInicial().setAction(Intent.ACTION_VIEW).setData(Uri.parse("bravas://entrar?c=$codigo"))

    @Test
    fun entraConElEnlace() = esperarTexto("Más")
}

@RunWith(RobolectricTestRunner::class)
class EnlaceUsadoTest : PruebaApp() {
    override fun antesDeArrancar() {
        // Using the code from another device before launch means the link is already spent when
        // the app opens it.
        Servidor.llamar("POST", "/auth/canjear", """{"codigo":"codigoDePrueba_0123456789abcdef0","dispositivo":"otro"}""")
    }
    override fun intentInicial() = super.intentInicial().setAction(Intent.ACTION_VIEW).setData(Uri.parse("bravas://entrar?c=codigoDePrueba_0123456789abcdef0"))

    @Test
    fun unEnlaceUsadoAvisaEnLaEntrada() = esperarTexto("El enlace ya se usó o venció", substring = true)
}

/** Con el almacén cifrado disponible la sesión sobrevive a que la actividad se cree de nuevo. */
@RunWith(RobolectricTestRunner::class)
class ReanudarTest : PruebaApp() {
    /**
     * This runs before the activity starts, so the store exists before any session is saved.
     */
    override fun antesDeArrancar() = LlaveroFalso.instalar()

    @Test
    fun reanudaLaSesionGuardada() {
        entrar("duena@salon.test", "duena-12345", "Más")
        // recreate() destroys and rebuilds the activity; seeing Más again without signing in shows
        // the session was restored.
        escenario.scenario.recreate()
        esperarTexto("Más")
    }
}

/** La versión mínima obliga a actualizar; el botón abre la liga de descarga fuera de Play. */
@RunWith(RobolectricTestRunner::class)
class VersionObligatoriaTest : PruebaApp() {
    override fun antesDeArrancar() {
        // Setting a minimum of 28 with a download URL makes the app block on launch and demand an
        // update.
        Servidor.llamar("PUT", "/app/version", """{"ultima":{"codigo":30,"version":"2.0.0"},"minima":28,"descarga":"https://descargas.salon.test/app.apk"}""")
    }

    @Test
    fun muestraLaCortinaYAbreLaDescarga() {
        esperarTexto("Hay que actualizar la app")
        tocar("Actualizar")
        // Robolectric's shadow records the started intent instead of opening it; its data must
        // equal the download URL set above.
        assertEquals("https://descargas.salon.test/app.apk", shadowOf(compose.activity).nextStartedActivity.dataString)
    }
}

@RunWith(RobolectricTestRunner::class)
class VersionNuevaTest : PruebaApp() {
    override fun antesDeArrancar() {
        // With a minimum of 1, the update is only announced, not required.
        Servidor.llamar("PUT", "/app/version", """{"ultima":{"codigo":28,"version":"1.15.0"},"minima":1}""")
    }

    @Test
    fun avisaYSeCierraConDespues() {
        esperarTexto("Versión 1.15.0 disponible")
        compose.onNodeWithContentDescription("Después").performClick()
        // This waits up to 5 seconds for the notice to close, instead of esperarQueNoEste's 20.
        compose.waitUntil(5_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("Versión 1.15.0 disponible")).fetchSemanticsNodes().isEmpty() }
        // After the notice is dismissed, the sign-in screen is usable, so the notice does not
        // block it.
        esperarTexto("Entra a tu salón")
    }
}
