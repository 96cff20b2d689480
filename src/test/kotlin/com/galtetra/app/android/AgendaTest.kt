/*
 * Robolectric UI tests that log in as the seeded owner and drive the home screen, agenda calendar,
 * new-appointment form, status changes, question threads and WhatsApp reminders against the test
 * server. Small helpers wrap login, tab clicks and counted waits. Some tests first change server
 * data directly through Servidor to simulate another account acting.
 */
package com.galtetra.app.android

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.galtetra.app.Servidor
import com.galtetra.app.hoy
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.plus
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Inicio, agenda, nueva cita, estados, cobro de una cita, preguntas y recordatorios, como la dueña sembrada. */
@RunWith(RobolectricTestRunner::class)
class AgendaTest : PruebaApp() {
    private fun entrarDuena() = entrar("duena@salon.test", "duena-12345", "Citas de hoy")
    /**
     * Matching only selectable nodes hits the bottom-bar tab rather than a button with the same
     * text.
     */
    private fun pestana(t: String) = compose.onNode(hasText(t) and isSelectable()).performClick()
    /**
     * Polls for up to 20 s until exactly n nodes carry the text; sub switches to substring
     * matching.
     */
    private fun hasta(t: String, n: Int, sub: Boolean = false) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(t, sub)).fetchSemanticsNodes().size == n }
    private fun agenda() { entrarDuena(); pestana("Agenda"); esperarTexto("Carmen López") }

    @Test
    fun inicioMuestraElDiaYSuBotonAbreLaAgenda() {
        entrarDuena()
        esperarTexto("10:00 Carmen López")
        esperarTexto("Tu plan: Gratis")
        // The non-selectable Agenda node is the home-screen button, not the tab.
        compose.onNode(hasText("Agenda") and !isSelectable()).performClick()
        esperarTexto("Nueva cita")
    }

    @Test
    fun elegirOtroDiaEnElCalendarioMuestraSusCitas() {
        agenda()
        val manana = hoy().plus(1, DateTimeUnit.DAY)
        // If tomorrow is the 1st (today being, say, the 31st), it lies on next month's grid, so
        // the calendar is advanced first.
        if (manana.dayOfMonth == 1) compose.onNodeWithContentDescription("Mes siguiente").performClick()
        // Days are found through the accessibility label of their click action, "Ver el N", not
        // through their visible number.
        compose.onNode(SemanticsMatcher("día") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "Ver el ${manana.dayOfMonth}" })
            .performScrollTo().performClick()
        esperarTexto("Patricia Gómez")
        esperarQueNoEste("Carmen López")
    }

    @Test
    fun confirmarUnaCitaCambiaSuEstado() {
        agenda()
        tocar("Confirmar")
        esperarQueNoEste("Confirmar")
        // Waits until exactly two nodes read Confirmada after the single confirmation.
        hasta("Confirmada", 2)
    }

    @Test
    fun nuevaCitaQueSeEmpalmaSeAgendaAlForzarla() {
        agenda()
        tocar("Nueva cita")
        tocar("Lucía Clienta"); tocar("Corte y peinado"); tocar("Ana Estilista")
        tocar("Agendar")
        esperarTexto("Se empalma con otra cita de ese colaborador.")
        // The overlap warning comes first; forcing saves the appointment and closes the form.
        tocar("Agendar de todos modos")
        esperarQueNoEste("Agendar")
        esperarTexto("Lucía Clienta")
    }

    @Test
    fun preguntaDesdeUnaCitaYRespuestaEnSuHilo() {
        agenda()
        tocar("Preguntar")
        esperarTexto("Pregunta a Ana Estilista")
        escribir("Tu mensaje", "¿Trae foto del corte?")
        tocar("Enviar")
        // Messages are counted by the sender prefix: one after the question, two after the reply
        // in the thread.
        hasta("María Dueña · ", 1, true)
        pestana("Más")
        tocar("Preguntas")
        esperarTexto("Corte y peinado · Carmen López", true)
        compose.onNode(hasText("Corte y peinado · Carmen López", true)).performScrollTo().performClick()
        esperarTexto("Con Ana Estilista")
        esperarTexto("¿Trae foto del corte?")
        escribir("Tu mensaje", "Gracias")
        tocar("Enviar")
        hasta("María Dueña · ", 2, true)
    }

    @Test
    fun leerUnaPreguntaLaQuitaDeInicio() {
        // The seeded stylist asks on appointment 1 through the server before login, which gives
        // the owner one unread question.
        Servidor.llamar("POST", "/citas/1/preguntas", """{"texto":"¿Le hago también el peinado?"}""", Servidor.token("ana@salon.test", "ana-1234567"))
        entrarDuena()
        tocar("Tienes 1 preguntas sin leer")
        esperarTexto("Corte y peinado · Carmen López", true)
        compose.onNode(hasText("Corte y peinado · Carmen López", true)).performClick()
        esperarTexto("¿Le hago también el peinado?")
        pestana("Inicio")
        esperarTexto("Citas de hoy")
        // Opening the thread marks it read, so the unread line is gone from the home screen.
        compose.onNode(hasText("Tienes 1 preguntas sin leer")).assertDoesNotExist()
    }

    @Test
    fun noSePuedePreguntarASiMisma() {
        agenda()
        // Index 1 picks the second Preguntar button; the expected error shows it is addressed to
        // the signed-in account itself.
        esperarTexto("Preguntar"); compose.onAllNodes(hasText("Preguntar"))[1].performScrollTo().performClick()
        escribir("Tu mensaje", "¿Quién la atiende?")
        tocar("Enviar")
        esperarTexto("No te puedes preguntar a ti misma/o.")
    }

    @Test
    fun recordatorioSeMandaPorWhatsAppYQuedaEnviado() {
        entrarDuena()
        pestana("Más")
        tocar("Recordar citas")
        // Seeded reminders: two in total, none sent, one client without a phone.
        esperarTexto("0 de 2 enviados · 0 confirmaron · 0 piden cambio · 1 sin teléfono")
        esperarTexto("Sin teléfono: agrégalo en su ficha.")
        tocar("Enviar por WhatsApp")
        esperarTexto("1 de 2 enviados", true)
        esperarTexto("Reenviar")
    }

    @Test
    fun recordatorioQueNoAbreWhatsAppSigueSinEnviar() {
        entrarDuena()
        pestana("Más")
        tocar("Recordar citas")
        // Robolectric now refuses to start activities that nothing resolves, so opening WhatsApp
        // fails.
        shadowOf(compose.activity.application).checkActivities(true)
        tocar("Enviar por WhatsApp")
        esperarTexto("No se pudo abrir WhatsApp en este teléfono.")
        // Al volver, la lista viene del servidor: el recordatorio no quedó marcado.
        pestana("Inicio"); pestana("Más"); tocar("Recordar citas")
        esperarTexto("0 de 2 enviados", true)
    }
}
