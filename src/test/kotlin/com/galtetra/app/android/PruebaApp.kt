package com.galtetra.app.android

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.galtetra.app.Servidor
import org.junit.Rule
import org.junit.rules.TestRule
import org.junit.runners.model.Statement

/** Base de las pruebas de pantalla: el servidor de prueba limpio y MainActivity arrancada contra él. */
abstract class PruebaApp {
    private val servidor = Servidor.base.also { Servidor.reiniciar() }
    /** Sin el InitializationProvider de App Startup corriendo aquí, WorkManager se prepara para pruebas. */
    @get:Rule(order = 0) val trabajos = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
                base.evaluate()
            }
        }
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    fun esperarTexto(texto: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(texto, substring)).fetchSemanticsNodes().isNotEmpty() }

    fun tocar(texto: String) { esperarTexto(texto); compose.onAllNodes(hasText(texto))[0].performClick() }

    fun escribir(etiqueta: String, texto: String) = compose.onNodeWithText(etiqueta).performTextInput(texto)

    /** Entra con una cuenta sembrada y espera a ver [despues]. */
    fun entrar(email: String, password: String, despues: String) {
        esperarTexto("Entra a tu salón")
        escribir("Correo", email)
        escribir("Contraseña", password)
        tocar("Entrar")
        esperarTexto(despues)
    }
}
