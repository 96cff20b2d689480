/*
 * Exercises the internal rules screen reached from Más. An employee accepts the rules; an employee
 * sends a comment without accepting and accepts afterwards; and the owner sees who has accepted.
 * abrir signs in with the given account, then opens Más and then Reglamento.
 */
package com.galtetra.app.android

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReglamentoTest : PruebaApp() {
    private fun abrir(email: String, pass: String) { entrar(email, pass, "Más"); tocar("Más"); tocar("Reglamento") }

    @Test
    fun aceptarElReglamento() {
        abrir("ana@salon.test", "ana-1234567")
        esperarTexto("Reglamento interno · versión 2")
        esperarTexto("Llegamos 10 minutos antes de la primera cita del día.")
        tocar("Acepto el reglamento"); tocar("Lo acepto")
        esperarTexto("Lo aceptaste el", substring = true)
    }

    @Test
    fun comentarSinAceptarPideTexto() {
        abrir("ana@salon.test", "ana-1234567")
        tocar("Tengo un comentario")
        // With the field empty, the send button starts disabled.
        compose.onNodeWithText("Enviar comentario").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        // It stays disabled after only spaces are typed, so blank text counts as empty.
        compose.onNodeWithText("Enviar comentario").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("Los 15 días son mucho")
        tocar("Enviar comentario")
        // Commenting does not count as accepting: the screen says the ⚙ rules do not apply and
        // keeps the accept option available.
        esperarTexto("No lo aceptaste: las reglas ⚙ no te aplican. Puedes aceptarlo cuando quieras.")
        tocar("Acepto el reglamento"); tocar("Lo acepto")
        esperarTexto("Lo aceptaste el", substring = true)
    }

    @Test
    fun laDuenaVeQuienLoAcepto() {
        abrir("duena@salon.test", "duena-12345")
        esperarTexto("Quién lo aceptó")
        // Because the server is reset for each test, the employee has not accepted yet and is
        // listed as pending.
        esperarTexto("Ana Estilista: pendiente")
    }
}
