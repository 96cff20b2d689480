/*
 * Drives the plans screen of MainActivity against the freshly reset test server, always signed in
 * as the owner account. planes() signs in, then opens Más and then Planes. The tests cover
 * starting the free trial, the server refusing a second trial for the same salon, and features
 * that the plan blocks disappearing from the menus. no() checks only once, without waiting, so
 * each use must come after a wait that lets the screen settle.
 */
package com.galtetra.app.android

import androidx.compose.ui.test.hasText
import com.galtetra.app.Servidor
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlanesTest : PruebaApp() {
    /**
     * entrar already waits for "Más" to appear, so the first tocar does not race the sign-in.
     */
    private fun planes() { entrar("duena@salon.test", "duena-12345", "Más"); tocar("Más"); tocar("Planes") }
    /**
     * The text itself doubles as the assertion message, so a failure names the text that was still
     * on screen.
     */
    private fun no(texto: String) = assertTrue(texto, compose.onAllNodes(hasText(texto)).fetchSemanticsNodes().isEmpty())

    @Test
    fun probarUnPlanGratis() {
        planes()
        esperarTexto("Tu plan es Gratis. Lo que registras nunca se borra si cambias de plan.")
        tocar("Probar 14 días gratis")
        esperarTexto("Probar Profesional")
        tocar("Activar prueba")
        esperarTexto("En prueba")
        esperarTexto("Estás probando Profesional", substring = true)
        // Once the trial is active, the offer must go away.
        esperarQueNoEste("Probar 14 días gratis")
    }

    @Test
    fun laPruebaEsUnaPorSalon() {
        planes(); esperarTexto("Probar 14 días gratis")
        // The trial is used up directly on the server with the owner's token while the screen
        // already shows the offer. The app still shows the button, and only the server's reply
        // reveals the one-trial rule.
        Servidor.llamar("POST", "/plan/prueba", """{"plan":"profesional"}""", Servidor.token("duena@salon.test", "duena-12345"))
        tocar("Probar 14 días gratis"); tocar("Activar prueba")
        esperarTexto("Este salón ya usó su prueba gratis.")
    }

    /** Ningún plan del stand-in bloquea funciones de Más (Gratis solo la propina aparte): el plan del usuario se cambia en la app. */
    @Test
    fun loQueElPlanBloqueaNoSeVe() {
        entrar("duena@salon.test", "duena-12345", "Más"); tocar("Más"); esperarTexto("Reglamento")
        val estado = estado()
        // runOnIdle changes the app's state on the UI thread; both `!!` assume a signed-in user
        // who has a plan.
        compose.runOnIdle { estado.usuario = estado.usuario!!.run { copy(plan = plan!!.copy(bloqueos = mapOf("equipo" to "Profesional", "reglamento" to "Profesional"))) } }
        // Waiting for Reglamento to vanish proves the new blocks have recomposed before the
        // immediate no() checks.
        esperarQueNoEste("Reglamento")
        no("Equipo"); no("Mis pendientes"); no("Preguntas")
        // Equipo must also stay hidden deeper in, under Finanzas › Lo que entró.
        tocar("Finanzas"); tocar("Lo que entró")
        no("Equipo")
    }
}
