/*
 * UI tests of the owner's finances screen and of the personal expenses screen. abrir signs in as
 * the owner and opens an entry from "Más". monto fills the field labelled "Monto". The tests cover
 * switching period and tabs, rejecting a missing amount, adding and deleting expenses, paying a
 * team member, and hiding finances from an account without that permission.
 */
package com.galtetra.app.android

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FinanzasTest : PruebaApp() {
    private fun abrir(funcion: String) { entrar("duena@salon.test", "duena-12345", "Más"); tocar("Más"); tocar(funcion) }
    /**
     * Clears first, so the field holds only m, whatever it showed before.
     */
    private fun monto(m: String) = compose.onNode(hasText("Monto") and hasSetTextAction()).run { performTextClearance(); performTextInput(m) }

    @Test
    fun lasFinanzasPorPeriodoYPestanas() {
        abrir("Finanzas")
        esperarTexto("Te quedó")
        esperarTexto("Tu negocio y tu casa")
        tocar("Lo que entró"); esperarTexto("Por servicio"); esperarTexto("Cómo te pagaron")
        tocar("Gastos"); esperarTexto("Recibo de luz")
        tocar("Equipo"); esperarTexto("Ana Estilista")
        tocar("Este año"); esperarTexto("Ana Estilista")
    }

    @Test
    fun unGastoDelNegocioSeAnotaYSeBorra() {
        abrir("Finanzas"); tocar("Gastos"); tocar("Anotar un gasto")
        esperarTexto("Gasto del negocio")
        // Saving before any amount is entered must show the validation message. The real expense
        // is filled in afterwards.
        tocar("Guardar"); esperarTexto("Escribe un monto mayor a cero.")
        tocar("Publicidad"); escribir("Concepto", "Volantes"); monto("350")
        tocar("Guardar")
        esperarTexto("Volantes")
        // Taps the first delete button, then waits until the new concept is no longer shown.
        compose.onAllNodes(hasContentDescription("Borrar gasto"))[0].performClick()
        esperarQueNoEste("Volantes")
    }

    @Test
    fun pagarAUnaPersonaDelEquipo() {
        abrir("Finanzas"); tocar("Equipo"); tocar("Pagar")
        esperarTexto("Pago a Ana"); esperarTexto("450.00")
        tocar("comision"); tocar("Guardar")
        // The payment form opened with 450.00. After saving it as commission, the row shows the
        // amount owed and the amount paid as equal.
        esperarTexto("Le toca \$450.00 · pagado \$450.00", substring = true)
    }

    @Test
    fun sinElPermisoDeFinanzasMasNoLasOfrece() {
        entrar("ana@salon.test", "ana-1234567", "Más"); tocar("Más")
        esperarTexto("Mis gastos")
        // Runs only after "Mis gastos" appears, so the menu has already been drawn when the
        // absence is checked.
        compose.onNode(hasText("Finanzas")).assertDoesNotExist()
    }

    @Test
    fun misGastosPersonales() {
        abrir("Mis gastos")
        esperarTexto("Súper de la semana")
        compose.onNode(hasContentDescription("Agregar")).performClick()
        esperarTexto("Gasto personal")
        tocar("Transporte"); escribir("Concepto", "Taxi"); monto("120"); tocar("Guardar")
        esperarTexto("Taxi")
        compose.onAllNodes(hasContentDescription("Borrar gasto"))[0].performClick()
        esperarQueNoEste("Taxi")
    }
}
