/*
 * UI tests of incidents. A collaborator requests leave and withdraws it; the owner approves one
 * request, rejects another, and records an incident; recording without a description shows an
 * error. The antesDeArrancar override sets the owner's salon to the "profesional" trial plan
 * through the server, using the owner's token. abrir reaches the screen from "Más", after a
 * sign-in that each test does itself.
 */
package com.galtetra.app.android

import com.galtetra.app.Servidor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Incidencias (el plan de prueba las incluye): registrar, solicitar, aprobar, rechazar y retirar. */
@RunWith(RobolectricTestRunner::class)
class IncidenciasTest : PruebaApp() {
    override fun antesDeArrancar() {
        Servidor.llamar("POST", "/plan/prueba", """{"plan":"profesional"}""", Servidor.token("duena@salon.test", "duena-12345"))
    }
    private fun abrir() { tocar("Más"); tocar("Incidencias") }

    @Test
    fun colaboradoraPideUnPermisoYLoRetira() {
        entrar("ana@salon.test", "ana-1234567", "Más")
        abrir()
        tocar("Solicitar")
        escribir("Motivo", "Cita médica")
        tocar("Pedir permiso")
        esperarTexto("Por revisar")
        tocar("Cancelar")
        esperarQueNoEste("Por revisar")
    }

    @Test
    fun duenaApruebaRechazaYRegistra() {
        val ana = Servidor.token("ana@salon.test", "ana-1234567")
        // Creates two pending requests as the collaborator, so the owner's list has one to approve
        // and one to reject.
        Servidor.llamar("POST", "/incidencias", """{"tipo":"permiso","fecha":"2030-01-10","nota":"Boda"}""", ana)
        Servidor.llamar("POST", "/incidencias", """{"tipo":"incapacidad","fecha":"2030-01-12","nota":"Gripe"}""", ana)
        entrar("duena@salon.test", "duena-12345", "Más")
        abrir()
        tocar("Aprobar")
        esperarTexto("Aprobada")
        tocar("Rechazar")
        esperarTexto("Rechazada")
        tocar("Registrar")
        // Chooses the person the incident is recorded for.
        tocar("Ana")
        tocar("❌ Falta")
        escribir("Qué pasó", "No vino")
        tocar("Guardar incidencia")
        esperarTexto("❌ Falta · Ana")
    }

    @Test
    fun registrarSinDetalleMuestraElError() {
        entrar("duena@salon.test", "duena-12345", "Más")
        abrir()
        tocar("Registrar")
        tocar("Ana")
        tocar("⚠️ Amonestación")
        tocar("Guardar incidencia")
        // A warning saved with no description is refused with the prompt to describe what
        // happened.
        esperarTexto("Escribe qué pasó.")
    }
}
