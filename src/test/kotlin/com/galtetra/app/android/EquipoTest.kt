/*
 * UI tests of the team screen: the list, a member's card, agreement proposals and accepting them,
 * adding people, the plan's seat limit, replying to a rating, and denial by role. Some tests first
 * set up server state through Servidor.llamar with a token for the account involved, then sign in
 * and check that the app shows that state. ir and campo are local helpers that also work on nodes
 * outside any scrollable container.
 */
package com.galtetra.app.android

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.galtetra.app.Servidor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EquipoTest : PruebaApp() {
    /**
     * Clicks the first node showing the text. performScrollTo throws when the node has no
     * scrollable ancestor, so it is wrapped in runCatching and the click happens either way.
     */
    private fun ir(texto: String) { esperarTexto(texto); compose.onAllNodes(hasText(texto))[0].apply { runCatching { performScrollTo() } }.performClick() }

    /**
     * Clears, then types into the editable node matching etiqueta. onNode fails when zero or
     * several nodes match, so the label must pick out exactly one field.
     */
    private fun campo(etiqueta: String, texto: String) =
        compose.onNode(hasText(etiqueta) and hasSetTextAction()).apply { runCatching { performScrollTo() } }.performTextClearance().also {
            compose.onNode(hasText(etiqueta) and hasSetTextAction()).performTextInput(texto)
        }

    /**
     * Defaults to the owner account; tests that need the collaborator's view pass its credentials.
     */
    private fun equipo(email: String = "duena@salon.test", pass: String = "duena-12345") { entrar(email, pass, "Más"); ir("Más"); ir("Equipo") }


    @Test
    fun laListaDelEquipo() {
        equipo()
        esperarTexto("Ana Estilista")
        esperarTexto("Colaboradora · ana@salon.test")
        esperarTexto("María Dueña")
    }

    @Test
    fun laFichaMuestraAcuerdoNumerosYCitas() {
        equipo(); ir("Ana Estilista")
        esperarTexto("Comisión · 40% de comisión · propinas 100% · 3 privadas", substring = true)
        esperarTexto("Ingresos")
        esperarTexto("Limpieza facial · Lucía Clienta", substring = true)
    }

    @Test
    fun cambiarElAcuerdoDeOtraLoDejaComoPropuesta() {
        equipo(); ir("Ana Estilista")
        esperarTexto("Guardar acuerdo")
        campo("Comisión %", "45")
        ir("Guardar acuerdo")
        // Changing another person's agreement does not apply it. It becomes a proposal waiting for
        // that person to accept.
        esperarTexto("Propuesta enviada a Ana: entra en vigor cuando la acepte.")
        esperarTexto("Propuesta de María Dueña")
        esperarTexto("Espera su respuesta.")
    }

    @Test
    fun laPersonaAceptaLaPropuestaDesdeSuFicha() {
        // As the owner, sends a 45% commission proposal for collaborator 2, so the collaborator
        // who signs in next finds it waiting on her card.
        Servidor.llamar("PATCH", "/colaboradores/2", """{"acuerdo":{"comision_pct":45}}""", Servidor.token("duena@salon.test", "duena-12345"))
        equipo("ana@salon.test", "ana-1234567"); ir("Ana Estilista")
        esperarTexto("Propuesta de María Dueña")
        ir("Aceptar")
        esperarTexto("Comisión · 45% de comisión", substring = true)
        // After accepting, the proposal banner must disappear within 5 s.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Propuesta de María Dueña")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun agregarAUnaPersona() {
        equipo(); ir("Agregar persona")
        campo("Nombre", "Rosa Nueva")
        campo("Correo", "rosa@salon.test")
        ir("Agregar")
        esperarTexto("Rosa Nueva")
        esperarTexto("Colaboradora · rosa@salon.test")
    }

    @Test
    fun sinLugarEnElPlanNoSeAgrega() {
        val t = Servidor.token("duena@salon.test", "duena-12345")
        (1..3).forEach { Servidor.llamar("POST", "/colaboradores", """{"nombre":"P$it","email":"p$it@salon.test","rol":"colaborador"}""", t) }
        equipo(); ir("Agregar persona")
        campo("Nombre", "Sexta")
        campo("Correo", "sexta@salon.test")
        ir("Agregar")
        esperarTexto("Tu plan ya no tiene lugar para otra persona que atienda. Míralo en Planes.")
    }

    @Test
    fun responderUnaCalificacion() {
        // As the client account, posts a non-anonymous 5-star rating for booking 1, so the card
        // shows one rating to answer.
        Servidor.llamar("POST", "/calificaciones", """{"reservaId":1,"estrellas":5,"comentario":"Me encantó","anonimo":false}""", Servidor.token("lucia@salon.test", "lucia-12345"))
        equipo(); ir("Ana Estilista")
        esperarTexto("★ 5 · 1 calificación")
        esperarTexto("Me encantó")
        ir("Responder")
        campo("Tu respuesta", "¡Gracias, Lucía!")
        ir("Publicar")
        esperarTexto("Respuesta: ¡Gracias, Lucía!")
    }

    @Test
    fun sinGestionNoSeVeLaFichaDeOtra() {
        equipo("ana@salon.test", "ana-1234567"); ir("María Dueña")
        // The collaborator account opening the owner's card gets the role error instead of the
        // card.
        esperarTexto("Tu rol no puede hacer esto.")
    }
}
