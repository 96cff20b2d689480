/*
 * Robolectric tests for payments: recording with client, method and tip, charging an appointment,
 * the free-plan tip rule, validation, quick client creation, the day's list and detail, and the
 * cancellation flow between owner and stylist. Server-side setup through Servidor runs before or
 * during the UI steps so the app sees another party's actions. Examples are a plan trial, a
 * stylist's payment and an agreement proposal.
 */
package com.galtetra.app.android

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.galtetra.app.Servidor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Cobros: cobrar (con alta rápida de clienta), los de hoy con su detalle, pedir cancelación y "Por resolver". */
@RunWith(RobolectricTestRunner::class)
class CobrosTest : PruebaApp() {
    private fun comoDuenaEnCobros() { entrar("duena@salon.test", "duena-12345", "Cobros"); seccion("Cobros"); esperarTexto("Manicure") }

    /**
     * The floating button's content description is Funciones; Nuevo cobro is a row of its sheet.
     */
    private fun nuevoCobro() { compose.onNodeWithContentDescription("Funciones").performClick(); tocar("Nuevo cobro") }

    /** Ana cobra algo y pide cancelarlo: a la dueña le toca confirmarlo. */
    private fun anaPideCancelar() {
        // Logs in as the stylist, records a payment, reads its id out of the JSON with a regex,
        // and requests cancellation with a reason.
        val t = Servidor.token("ana@salon.test", "ana-1234567")
        val id = Regex("\"id\":\\s*(\\d+)").find(Servidor.llamar("POST", "/cobros", """{"uuid":"u1","concepto":"Corte de Ana","monto":120,"metodo":"efectivo"}""", t))!!.groupValues[1]
        Servidor.llamar("POST", "/cobros/$id/cancelar", """{"motivo":"Me equivoqué"}""", t)
    }

    @Test
    fun registraUnCobroConClientaMetodoYPropina() {
        // La propina aparte es de Profesional: el salón está en su prueba.
        Servidor.llamar("POST", "/plan/prueba", """{"plan":"profesional"}""", Servidor.token("duena@salon.test", "duena-12345"))
        comoDuenaEnCobros()
        nuevoCobro()
        escribir("Buscar por nombre o teléfono", "Carmen")
        tocar("Carmen López")
        pulsar("Tarjeta")
        escribir("Concepto", "Peinado")
        escribir("Monto", "300")
        escribir("Propina", "20")
        pulsar("Registrar cobro")
        // Day total: the seeded 250.00 plus the new 300 gives 550.00; the 20 tip is shown apart
        // and not added.
        esperarTexto("$550.00")
        esperarTexto("Carmen López · Tarjeta", substring = true)
        esperarTexto("$20.00")
    }

    @Test
    fun cobrarUnaCitaTraeSuServicioYPrecio() {
        entrar("duena@salon.test", "duena-12345", "Agenda")
        seccion("Agenda")
        esperarTexto("Carmen López")
        pulsar("Cobrar")
        // The form comes prefilled with the appointment's service and price.
        esperarTexto("350.00")
        esperarTexto("Corte y peinado")
        pulsar("Registrar cobro")
        esperarTexto("Cobro de $350.00 registrado.")
        // La cita queda atendida y sin "Cobrar": no se cobra dos veces.
        esperarTexto("Atendida")
        // Exactly one Cobrar node must remain once the charged appointment loses its button.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Cobrar")).fetchSemanticsNodes().size == 1 }
        // The confirmation message clears on its own.
        esperarQueNoEste("Cobro de $350.00 registrado.")
        seccion("Cobros")
        esperarTexto("Carmen López · Efectivo", substring = true)
    }

    @Test
    fun enGratisLaPropinaSeSumaAlMonto() {
        comoDuenaEnCobros()
        nuevoCobro()
        esperarTexto("¿Te dejaron propina? Súmala al monto. Anotarla aparte es de Profesional.")
        // On the free plan there is no editable Propina field, only the hint.
        compose.onNode(hasText("Propina") and hasSetTextAction()).assertDoesNotExist()
    }

    @Test
    fun montoVacioMuestraElMensaje() {
        comoDuenaEnCobros()
        nuevoCobro()
        pulsar("Registrar cobro")
        // An empty amount is rejected with this message.
        esperarTexto("Escribe un monto mayor a cero.")
    }

    @Test
    fun daDeAltaUnaClientaAlElegirla() {
        comoDuenaEnCobros()
        nuevoCobro()
        pulsar("Nueva clienta")
        escribir("Nombre", "Marta Nueva")
        escribir("Teléfono (WhatsApp)", "5599887766")
        pulsar("Agregar")
        // A Quitar button shows the new client was selected in the sheet.
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Quitar")).fetchSemanticsNodes().isNotEmpty() }
        esperarTexto("6 de 150 clientas", substring = true)
        escribir("Monto", "100")
        pulsar("Registrar cobro")
        esperarTexto("Marta Nueva · Efectivo", substring = true)
    }

    @Test
    fun cobrosDeHoyConTotalYDetalle() {
        comoDuenaEnCobros()
        // The seeded day total before any change.
        esperarTexto("$250.00")
        tocar("Manicure")
        esperarTexto("Lo registró: María Dueña")
        tocar("Cerrar")
        esperarQueNoEste("Cerrar")
    }

    @Test
    fun laDuenaCancelaUnCobroDeInmediato() {
        comoDuenaEnCobros()
        tocar("Manicure")
        tocar("Pedir cancelación")
        escribir("Motivo", "Se registró dos veces")
        pulsar("Pedir cancelación")
        // A cancellation requested by the owner applies at once, with no confirmation step.
        esperarTexto("Cobro cancelado.")
        tocar("Entendido")
        // The cancelled payment leaves the count at zero and stays listed as Cancelado.
        esperarTexto("0 cobros")
        esperarTexto("Cancelado", substring = true)
    }

    @Test
    fun siLoPideQuienAtiendeLoConfirmaLaOtraParte() {
        val t = Servidor.token("ana@salon.test", "ana-1234567")
        Servidor.llamar("POST", "/cobros", """{"uuid":"u2","concepto":"Uñas de Ana","monto":200,"metodo":"efectivo"}""", t)
        entrar("ana@salon.test", "ana-1234567", "Cobros")
        seccion("Cobros")
        tocar("Uñas de Ana")
        tocar("Pedir cancelación")
        escribir("Motivo", "Error")
        pulsar("Pedir cancelación")
        // A stylist's request waits for the other side, and the payment keeps counting meanwhile.
        esperarTexto("Listo: la otra parte lo tiene que confirmar. Mientras, el cobro sigue contando.")
    }

    @Test
    fun laDuenaConfirmaUnaCancelacionPorResolver() {
        anaPideCancelar()
        entrar("duena@salon.test", "duena-12345", "Más")
        seccion("Más")
        tocar("Por resolver")
        esperarTexto("Ana Estilista pide cancelarlo: Me equivoqué")
        tocar("Sí, cancelar")
        esperarTexto("Nada por resolver.")
    }

    @Test
    fun siYaSeResolvioLoDiceElMensaje() {
        anaPideCancelar()
        entrar("duena@salon.test", "duena-12345", "Más")
        seccion("Más")
        tocar("Por resolver")
        esperarTexto("No, está bien")
        // The request is declined on the server first, so the app's tap meets an item that is
        // already resolved.
        Servidor.llamar("POST", "/cancelaciones/1", """{"aceptar":false}""", Servidor.token("duena@salon.test", "duena-12345"))
        tocar("No, está bien")
        esperarTexto("Esto lo confirma la otra parte.")
    }

    @Test
    fun aceptaUnaPropuestaDeAcuerdo() {
        // The owner proposes a 50% commission to collaborator 2, which the stylist must then find
        // under Por resolver.
        Servidor.llamar("PATCH", "/colaboradores/2", """{"acuerdo":{"comision_pct":50}}""", Servidor.token("duena@salon.test", "duena-12345"))
        entrar("ana@salon.test", "ana-1234567", "Más")
        seccion("Más")
        tocar("Por resolver")
        esperarTexto("Propuesta de acuerdo de María Dueña")
        esperarTexto("Comisión 50%", substring = true)
        tocar("Aceptar")
        esperarTexto("Nada por resolver.")
    }
}
