/*
 * Checks that a fresh start, before any sign-in, opens on the sign-in screen with its option to
 * create a salon.
 */
package com.galtetra.app.android

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EntradaTest : PruebaApp() {
    @Test
    fun arrancaEnLaPantallaDeEntrar() {
        esperarTexto("Entra a tu salón")
        esperarTexto("Crear mi salón gratis")
    }
}
