/*
 * Robolectric tests for the notice worker and for the intent a tapped notice opens. guardarSesion
 * logs in against the test server and stores the token the way the app would. The worker tests run
 * doWork directly and read posted notifications from the shadow NotificationManager.
 * AvisoTocadoTest launches the app with the abrir extra.
 */
package com.galtetra.app.android

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.galtetra.app.Servidor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Guarda en el almacén cifrado la sesión de una cuenta sembrada, como si hubiera entrado en la app. */
fun guardarSesion(email: String, password: String) {
    AlmacenCifrado(ApplicationProvider.getApplicationContext()).guardar("token", Servidor.token(email, password))
}

/** AvisosWorker: con sesión pide GET /avisos y publica cada aviso como notificación. */
@RunWith(RobolectricTestRunner::class)
class AvisosWorkerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each read returns the notifications posted so far.
     */
    private val notificaciones get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Runs before each test: resets server data, installs LlaveroFalso, and grants
     * POST_NOTIFICATIONS, which Android 13+ requires before posting.
     */
    @Before fun preparar() {
        Servidor.reiniciar()
        LlaveroFalso.instalar()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Builds the worker and calls doWork on this thread, blocking until it finishes.
     */
    private fun correr(): ListenableWorker.Result = runBlocking { TestListenableWorkerBuilder<AvisosWorker>(app).build().doWork() }

    @Test
    fun publicaLosAvisosYAlTocarAbreLaAgenda() {
        guardarSesion("ana@salon.test", "ana-1234567")
        assertEquals(ListenableWorker.Result.success(), correr())
        assertEquals(1, notificaciones.size)
        // The notification's content intent must carry abrir=agenda.
        assertEquals("agenda", shadowOf(notificaciones[0].contentIntent).savedIntent.getStringExtra("abrir"))
    }

    @Test
    fun sinSesionNoPideNada() {
        assertEquals(ListenableWorker.Result.success(), correr())
        assertTrue(notificaciones.isEmpty())
    }

    @Test
    fun siLaLlamadaFallaPideReintentar() {
        // An unusable token makes the call fail, and the worker must answer retry rather than
        // failure.
        AlmacenCifrado(app).guardar("token", "vencido")
        assertEquals(ListenableWorker.Result.retry(), correr())
    }
}

/** Un aviso tocado abre MainActivity con `abrir`, y la app va a esa pantalla. */
@RunWith(RobolectricTestRunner::class)
class AvisoTocadoTest : PruebaApp() {
    /**
     * Runs before the activity starts, so the stored session already exists at launch.
     */
    override fun antesDeArrancar() {
        LlaveroFalso.instalar()
        guardarSesion("ana@salon.test", "ana-1234567")
    }
    override fun intentInicial(): Intent = super.intentInicial().putExtra("abrir", "agenda")

    @Test
    fun abreLaAgenda() {
        // Passes once the Agenda tab shows as selected, as the abrir extra asked.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Agenda") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
    }
}
