/*
 * UI tests of the owner's tools: services, supplies, shopping mode with its offline queue,
 * suppliers with a photo, and a collaborator's reminders. ir and campo take an index for screens
 * where the same text or label appears more than once, and campo waits for enough matching fields
 * before it acts. Some tests change server state in the middle of a test, or swap the Api's HTTP
 * client through reflection, and then check how the app reconciles. estado() gives direct access
 * to the queued purchases and the saved shopping session.
 */
package com.galtetra.app.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import com.galtetra.app.Api
import com.galtetra.app.CompraEnCurso
import com.galtetra.app.EncontradoCompra
import com.galtetra.app.ItemEnCompra
import com.galtetra.app.PedirCompra
import com.galtetra.app.Servidor
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import java.io.ByteArrayInputStream
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HerramientasTest : PruebaApp() {
    /**
     * i picks which match to click when the text repeats. For example, "No había" at index 1 is
     * the button of the second item in the list.
     */
    private fun ir(texto: String, i: Int = 0) { esperarTexto(texto); compose.onAllNodes(hasText(texto))[i].apply { runCatching { performScrollTo() } }.performClick() }

    private fun campo(etiqueta: String, texto: String, i: Int = 0) {
        // Waits up to 10 s until at least i + 1 editable fields match, so indexing with [i] does
        // not fail on a screen that is still loading.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(etiqueta) and hasSetTextAction()).fetchSemanticsNodes().size > i }
        // A lambda, so the field is looked up again for typing rather than reusing the node
        // reference from before clearing.
        val n = { compose.onAllNodes(hasText(etiqueta) and hasSetTextAction())[i] }
        n().apply { runCatching { performScrollTo() } }.performTextClearance(); n().performTextInput(texto)
    }

    /**
     * Passes once no node shows the text. It fails if the text is still there after 5 s.
     */
    private fun sinTexto(texto: String) = compose.waitUntil(5_000) { compose.onAllNodes(hasText(texto)).fetchSemanticsNodes().isEmpty() }

    private fun abrir(funcion: String, email: String = "duena@salon.test", pass: String = "duena-12345") { entrar(email, pass, "Más"); ir("Más"); ir(funcion) }

    @Test
    fun laListaDeServicios() {
        abrir("Servicios")
        esperarTexto("Corte y peinado")
        esperarTexto("Facial · 60 min · precio por persona")
    }

    @Test
    fun crearUnServicio() {
        abrir("Servicios"); ir("Nuevo servicio")
        campo("Nombre", "Pedicure")
        // The price is typed with a decimal comma. The list then shows $300.50, so the comma is
        // read as the decimal separator.
        campo("Precio", "300,5")
        ir("Guardar")
        esperarTexto("Pedicure")
        esperarTexto("$300.50")
    }

    @Test
    fun laListaDeInsumos() {
        abrir("Insumos")
        esperarTexto("Falta comprar · $450.00")
        esperarTexto("3 pza · $360.00 · Distribuidora Belleza")
        esperarTexto("Acetona")
    }

    @Test
    fun agregarEditarYQuitarInsumos() {
        abrir("Insumos"); ir("Agregar insumo")
        campo("Producto", "Guantes")
        campo("Cantidad", "2")
        ir("Guardar")
        // "Guantes" ya está en la casilla: se espera a que la hoja se cierre antes de tocar otro insumo.
        sinTexto("Producto")
        esperarTexto("Guantes")
        ir("Acetona")
        campo("Cantidad", "4")
        ir("Guardar")
        esperarTexto("4 l · $360.00")
        compose.onNodeWithContentDescription("Quitar Tinte rubio 7.1").performClick()
        sinTexto("Tinte rubio 7.1")
    }

    @Test
    fun marcarComprado() {
        abrir("Insumos"); esperarTexto("Acetona")
        // Checks the second toggleable node, index 1. performScrollTo is not wrapped here, so this
        // node must sit in a scrollable container or the call throws.
        compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        ir("Marcar comprados")
        esperarTexto("Quedó en tus gastos: $90.00.")
        esperarTexto("Comprado")
    }

    @Test
    fun siOtroTelefonoYaLoComproSeLimpiaLoElegido() {
        abrir("Insumos"); esperarTexto("Acetona")
        compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        // Marks supply 2 as bought directly on the server after the app has selected it, so the
        // app's selection is stale when the button is tapped. The app must report that it was
        // already bought, clear the selection, and leave the button disabled.
        Servidor.llamar("POST", "/insumos/comprar", """{"compras":[{"id":2}]}""", Servidor.token("duena@salon.test", "duena-12345"))
        ir("Marcar comprados")
        esperarTexto("Comprado")
        esperarTexto("Eso ya se compró: quedó en tus gastos.")
        compose.onNode(hasText("Marcar comprados") and hasClickAction()).assertIsNotEnabled()
    }

    @Test
    fun laCompraEnLaTienda() {
        abrir("Insumos"); ir("Ir de compras")
        // Before anything is marked: $450.00 planned, nothing in the cart yet, two items unmarked.
        esperarTexto("Planeado $450.00 · Llevas $0.00 · Sin marcar 2")
        ir("Lo encontré")
        campo("Precio", "130")
        // A price of 130 against a planned unit price of 120 shows a rise of $10.00 per unit. With
        // 3 units (3 × 120 = 360 in the list), the summary shows $30.00.
        esperarTexto("Subió $10.00 por unidad")
        // Index 1 is the second item's button. The summary later lists that item as not found.
        ir("No había", 1)
        ir("Terminar compra")
        esperarTexto("Compra registrada")
        esperarTexto("Tinte rubio 7.1: $120.00 → $130.00 ($30.00)")
        esperarTexto("No había: Acetona")
    }

    @Test
    fun laCompraSinConexionQuedaEnLaColaYLoAvisa() {
        abrir("Insumos"); ir("Ir de compras")
        ir("Lo encontré")
        ir("No había", 1)
        // Sin red: cada llamada de la app falla antes de salir.
        Api::class.java.getDeclaredField("http").apply { isAccessible = true }
            .set(estado().api, HttpClient(OkHttp) { engine { addInterceptor { throw IOException("sin red") } } })
        ir("Terminar compra")
        // La recarga que sigue también falla, y el aviso de la cola sigue a la vista.
        esperarTexto("Sin conexión. Revisa tu internet e intenta de nuevo.")
        esperarTexto("Sin conexión: la compra se manda sola la próxima vez que abras Insumos.")
        // Exactly one purchase is left waiting for upload.
        assertEquals(1, estado().porSubir().size)
    }

    @Test
    fun laCompraGuardadaVuelveYLaColaSeManda() {
        entrar("duena@salon.test", "duena-12345", "Más")
        val estado = estado()
        // Before Insumos opens, stores one queued purchase (id "cola-1", item 2 found, 1 unit at
        // 95.0) and one in-progress session with item 1.
        estado.guardarPorSubir(listOf(PedirCompra("cola-1", encontrados = listOf(EncontradoCompra(2, 1.0, 95.0)))))
        estado.guardarCompra(CompraEnCurso("guardada-1", items = listOf(ItemEnCompra(1, "Tinte rubio 7.1", 3.0))))
        // Opening Insumos brings back the saved session. Cancelling it leaves the queued purchase
        // to show as bought at $95.00, and both stores must end up empty.
        ir("Más"); ir("Insumos")
        esperarTexto("De compras")
        ir("Cancelar compra")
        esperarTexto("Comprado")
        esperarTexto("$95.00", substring = true)
        assertTrue(estado.porSubir().isEmpty() && estado.compraGuardada() == null)
    }

    @Test
    fun nuevoProveedorConFoto() {
        abrir("Proveedores"); ir("Nuevo proveedor")
        ir("Elegir foto")
        compose.waitForIdle()
        val actividad = shadowOf(compose.activity)
        // The "Elegir foto" tap started an activity for result. This takes that request so the
        // answer can go back to it.
        val pedido = actividad.nextStartedActivityForResult
        val uri = Uri.parse("content://fotos/1")
        // Makes the URI's content readable through the activity's ContentResolver as these fixed
        // bytes.
        shadowOf(compose.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(byteArrayOf(-1, -40, -1, 1, 2, 3)))
        // Answers the request with RESULT_OK and the URI as its data, the way a picker returns its
        // choice.
        actividad.receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(uri))
        esperarTexto("Foto elegida")
        campo("Nombre", "Uñas Mayoreo")
        campo("Qué vende", "Acrílicos")
        ir("Guardar")
        sinTexto("Foto elegida")
        esperarTexto("Acrílicos")
        // The server's supplier list must hold a foto field whose value starts with http, which
        // shows the upload reached the server. The regex allows any number of spaces after the
        // colon.
        assertTrue(Regex("\"foto\": *\"http").containsMatchIn(Servidor.llamar("GET", "/proveedores", token = Servidor.token("duena@salon.test", "duena-12345"))))
    }

    @Test
    fun editarYArchivarUnProveedor() {
        abrir("Proveedores"); ir("Distribuidora Belleza")
        campo("Qué vende", "Tintes")
        ir("Guardar")
        esperarTexto("Tintes · 5544445555", substring = true)
        ir("Distribuidora Belleza")
        ir("Archivar")
        sinTexto("Distribuidora Belleza")
    }

    @Test
    fun nuevoPendiente() {
        // Reminders are tested with the collaborator account.
        abrir("Mis pendientes", "ana@salon.test", "ana-1234567")
        esperarTexto("Llamar a Carmen para su retoque")
        compose.onNodeWithContentDescription("Nuevo pendiente").performClick()
        // Waits for the new-reminder form to show before filling it.
        esperarTexto("Comprar acrílico rosa")
        campo("¿Qué te recuerdo?", "Pedir tintes")
        ir("Cada semana")
        campo("Nota (opcional)", "Los de siempre")
        ir("Guardar")
        esperarTexto("Pedir tintes")
        esperarTexto("09:00 · Cada semana", substring = true)
    }

    @Test
    fun pausarReanudarTerminarYBorrar() {
        abrir("Mis pendientes", "ana@salon.test", "ana-1234567")
        // Each ir waits for its button's text before clicking, so the taps follow the state
        // changes: paused, resumed, then done.
        ir("Pausar"); ir("Reanudar"); ir("Ya lo hice")
        esperarTexto("Hecho", substring = true)
        ir("Borrar")
        esperarTexto("No tienes pendientes.")
    }

    @Test
    fun unPendienteSinTextoNoSeGuarda() {
        abrir("Mis pendientes", "ana@salon.test", "ana-1234567")
        compose.onNodeWithContentDescription("Nuevo pendiente").performClick()
        ir("Guardar")
        // Saving with the text left empty is refused with the required-field message.
        esperarTexto("Falta un dato obligatorio.")
    }
}
