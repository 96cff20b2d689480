package com.galtetra.app.android

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import androidx.test.core.app.ActivityScenario
import androidx.work.testing.WorkManagerTestInitHelper
import com.galtetra.app.EstadoApp
import com.galtetra.app.Servidor
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.TestRule
import org.junit.runners.model.Statement

/** Una vista de Android y todas las que lleva dentro. */
fun vistas(v: View): Sequence<View> = sequenceOf(v) + ((v as? ViewGroup)?.children?.flatMap(::vistas) ?: emptySequence())

/** Base de las pruebas de pantalla: el servidor de prueba limpio y MainActivity arrancada contra él. */
abstract class PruebaApp {
    init { Servidor.reiniciar() }

    /** Lo que la prueba necesita antes de que arranque la actividad. */
    open fun antesDeArrancar() {}

    /** El intent con el que arranca MainActivity (un enlace, un aviso tocado…). */
    open fun intentInicial(): Intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)

    /** Sin el InitializationProvider de App Startup corriendo aquí, WorkManager se prepara para pruebas. */
    @get:Rule(order = 0) val preparar = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
                antesDeArrancar()
                base.evaluate()
            }
        }
    }
    val escenario = Escenario { intentInicial() }
    @get:Rule(order = 1) val compose = AndroidComposeTestRule(escenario) { r -> var a: MainActivity? = null; r.scenario.onActivity { a = it }; a!! }

    class Escenario(private val intent: () -> Intent) : ExternalResource() {
        lateinit var scenario: ActivityScenario<MainActivity>
        override fun before() { scenario = ActivityScenario.launch(intent()) }
        override fun after() { scenario.close() }
    }

    fun esperarTexto(texto: String, substring: Boolean = false) = try {
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(texto, substring)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("no apareció \"$texto\"; en pantalla:\n" + compose.onAllNodes(isRoot()).let { r -> (0 until r.fetchSemanticsNodes().size).joinToString("\n") { r[it].printToString() } }, e)
    }

    fun esperarQueNoEste(texto: String, substring: Boolean = false) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(texto, substring)).fetchSemanticsNodes().isEmpty() }

    /** El estado de la app que corre en MainActivity. */
    fun estado() = MainActivity::class.java.getDeclaredField("estado").apply { isAccessible = true }.get(compose.activity) as EstadoApp

    /** Toca el primer nodo con ese texto, desplazándose hasta él si está dentro de una lista. */
    fun tocar(texto: String) {
        esperarTexto(texto)
        val nodo = compose.onAllNodes(hasText(texto))[0]
        runCatching { nodo.performScrollTo() }
        nodo.performClick()
    }

    /** Abre una sección con su pestaña de abajo. */
    fun seccion(nombre: String) =
        compose.onNode(hasText(nombre) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()

    /** Toca un botón o chip, bajando hasta él dentro de la hoja. */
    fun pulsar(texto: String) { esperarTexto(texto); compose.onAllNodes(hasText(texto) and hasClickAction())[0].performScrollTo().performClick() }

    fun escribir(etiqueta: String, texto: String) { esperarTexto(etiqueta); compose.onNodeWithText(etiqueta).performTextInput(texto) }

    /** Entra con una cuenta sembrada y espera a ver [despues]. */
    fun entrar(email: String, password: String, despues: String) {
        esperarTexto("Entra a tu salón")
        escribir("Correo", email)
        escribir("Contraseña", password)
        tocar("Entrar")
        esperarTexto(despues)
    }
}
