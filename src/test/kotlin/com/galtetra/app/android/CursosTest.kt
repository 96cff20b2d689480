/*
 * Robolectric UI tests for the courses section. Each test signs in with the same account and
 * reaches "Mis cursos" from the "Más" menu through cursos(). The tests drive the Compose screen by
 * its visible text. They check the result either on screen or through the intents the shadowed
 * activity started, which abierto() takes one at a time.
 */
package com.galtetra.app.android

import android.content.Intent
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CursosTest : PruebaApp() {
    /**
     * nextStartedActivity removes the intent from the shadow's queue, so each call returns the
     * next intent, or null, and never the same one twice.
     */
    private fun abierto(): Intent? = shadowOf(compose.activity).nextStartedActivity

    private fun cursos() { entrar("ana@salon.test", "ana-1234567", "Más"); tocar("Más"); tocar("Mis cursos") }

    @Test
    fun misCursosPorCategoria() {
        cursos()
        esperarTexto("Atención que enamora"); esperarTexto("Servicio")
        esperarTexto("Finanzas para tu salón"); esperarTexto("Negocio")
        esperarTexto("4 lecciones")
    }

    @Test
    fun unCursoConSusLecciones() {
        cursos(); tocar("Atención que enamora")
        tocar("Empezar: La bienvenida")
        esperarTexto("Mira el video completo.")
        // El video va en el reproductor de la app (ExoPlayer en un PlayerView), no al navegador.
        compose.runOnIdle { assertTrue(vistas(compose.activity.window.decorView).any { it is PlayerView }) }
        tocar("Siguiente: Escuchar antes de cortar")
        tocar("Marcar como vista")
        esperarTexto("✓ Vista")
        tocar("Siguiente: Guion de recordatorio")
        // Un teléfono sin app para abrir el archivo: la pantalla sigue y la lección cuenta.
        shadowOf(compose.activity.application).checkActivities(true)
        tocar("Descargar guion-recordatorio.pdf")
        shadowOf(compose.activity.application).checkActivities(false)
        tocar("Siguiente: Ejemplos de mensajes")
        tocar("Abrir enlace")
        assertEquals("https://cursos.salon.test/ejemplos-mensajes", abierto()?.dataString)
        tocar("Volver al curso")
        // Three of the four lessons count as done at this point, which the course shows as 3 of 4
        // and 75%.
        esperarTexto("3 de 4 · 75%")
    }

    @Test
    fun abrirLaAcademy() {
        cursos(); tocar("Atención que enamora")
        tocar("Abrir Academy")
        // The block returns true only once an intent exists. The assert runs inside it, so a wrong
        // URL fails at once instead of waiting out the 10 s. The let yields Unit, which is
        // non-null, after a passing assert.
        compose.waitUntil(10_000) { abierto()?.dataString?.let { assertTrue(it, it.startsWith("https://academia.salon.test/entrar?c=")) } != null }
    }
}
