/*
 * Robolectric tests for the clients area. They sign in as the seeded owner for search, creation,
 * records, scheduling and photo upload, and as a seeded client for her visits and ratings.
 * nuevaClienta only fills in name and phone, so each test adds its own fields and saves. Two tests
 * change server data mid-flow to reach the app's error messages.
 */
package com.galtetra.app.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.galtetra.app.Servidor
import java.io.ByteArrayInputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Clientas: buscar, dar de alta, su ficha y su foto; y, como clienta, mis visitas y calificarlas. */
@RunWith(RobolectricTestRunner::class)
class ClientasTest : PruebaApp() {
    private fun comoDuenaEnClientas() { entrar("duena@salon.test", "duena-12345", "Clientas"); seccion("Clientas"); esperarTexto("Carmen López") }

    private fun nuevaClienta(nombre: String) {
        tocar("Nueva clienta")
        escribir("Nombre", nombre)
        escribir("Teléfono (WhatsApp)", "5599887766")
    }

    private fun comoLucia() { entrar("lucia@salon.test", "lucia-12345", "Mis visitas"); esperarTexto("Limpieza facial · $650.00") }

    @Test
    fun buscaPorNombre() {
        comoDuenaEnClientas()
        // Lowercase input still finds the capitalized name.
        escribir("Buscar por nombre o teléfono", "rosa")
        esperarQueNoEste("Carmen López")
        esperarTexto("Rosa Martínez")
    }

    @Test
    fun agregaUnaClientaYAbreSuFicha() {
        comoDuenaEnClientas()
        nuevaClienta("Marta Nueva")
        escribir("Cumpleaños DD/MM (opcional)", "14/08")
        pulsar("Guardar")
        esperarTexto("Cumpleaños: 14/08")
        esperarTexto("Marta Nueva")
        // The client counter now reads 6 against the 150 limit.
        esperarTexto("6 de 150 clientas", substring = true)
    }

    @Test
    fun sinCupoDePrivadasLoDice() {
        comoDuenaEnClientas()
        nuevaClienta("Marta Privada")
        // Marking the client private with no private licenses left must fail on save.
        pulsar("Clienta privada")
        pulsar("Guardar")
        esperarTexto("Ya usaste todas tus licencias de clientas privadas.")
    }

    @Test
    fun fichaConCobrosYCobrarDesdeAhi() {
        comoDuenaEnClientas()
        tocar("Lucía Clienta")
        esperarTexto("Cumpleaños: 14/08")
        esperarTexto("Limpieza facial")
        esperarTexto("WhatsApp")
        compose.onNodeWithContentDescription("Volver").performClick()
        esperarTexto("Tus clientas")
        tocar("Lucía Clienta")
        tocar("Cobrar")
        esperarTexto("Registrar cobro")
        // A Quitar button means the client is already set in the payment sheet.
        compose.onNode(hasContentDescription("Quitar")).assertExists()
    }

    @Test
    fun agendarDesdeLaFichaEsParaEsaClienta() {
        comoDuenaEnClientas()
        tocar("Lucía Clienta")
        pulsar("Agendar")
        pulsar("Tinte completo")
        // Several Agendar nodes exist; the last clickable one is the form's submit button.
        compose.onAllNodes(hasText("Agendar") and hasClickAction()).onLast().performScrollTo().performClick()
        esperarTexto("10:00 · Tinte completo · agendada", substring = true)
    }

    @Test
    fun clientaPrivadaDeOtraPersona() {
        comoDuenaEnClientas()
        escribir("Buscar por nombre o teléfono", "sofía")
        tocar("Sofía Ruiz")
        // Opening a client that is private to another member shows only this notice.
        esperarTexto("Es una clienta privada de otra persona.")
    }

    @Test
    fun subeLaFotoDeUnaClienta() {
        comoDuenaEnClientas()
        tocar("Lucía Clienta")
        tocar("Agregar foto")
        val actividad = shadowOf(compose.activity)
        // Waits for the photo picker launch, then takes that request so it can be answered.
        compose.waitUntil(10_000) { actividad.peekNextStartedActivityForResult() != null }
        val pedido = actividad.nextStartedActivityForResult
        val foto = Uri.parse("content://fotos/lucia.png")
        // A short byte stream is registered under the fake content URI for the picker code to
        // read.
        shadowOf(compose.activity.contentResolver).registerInputStream(foto, ByteArrayInputStream(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)))
        // Answering RESULT_OK with that URI resumes elegir, which reads the registered bytes.
        actividad.receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(foto))
        esperarTexto("Cambiar foto")
        // La lista de clientas se vuelve a leer, ya con la foto.
        compose.onNodeWithContentDescription("Volver").performClick()
        // Waits on app state rather than the screen until the client's foto is filled in.
        compose.waitUntil(10_000) { estado().clientas?.find { it.nombre == "Lucía Clienta" }?.foto != null }
    }

    @Test
    fun misVisitasComoClienta() {
        comoLucia()
        esperarTexto("Próximas citas")
        esperarTexto("con Ana Estilista", substring = true)
    }

    @Test
    fun calificaUnaVisita() {
        comoLucia()
        tocar("Calificar")
        compose.onNodeWithContentDescription("5 estrellas").performClick()
        escribir("Comentario (opcional)", "Muy bien")
        pulsar("Enviar calificación")
        esperarTexto("★★★★★ «Muy bien»")
        // Once rated, the visit no longer offers Calificar.
        esperarQueNoEste("Calificar")
    }

    @Test
    fun visitaYaCalificadaLoDice() {
        comoLucia()
        tocar("Calificar")
        // A rating for reservation 1 is posted through the server behind the app, so the app's own
        // submit meets the already-rated error.
        Servidor.llamar("POST", "/calificaciones", """{"reservaId":1,"estrellas":3}""", Servidor.token("lucia@salon.test", "lucia-12345"))
        compose.onNodeWithContentDescription("4 estrellas").performClick()
        pulsar("Enviar calificación")
        esperarTexto("Esa visita ya tiene calificación.")
    }
}
