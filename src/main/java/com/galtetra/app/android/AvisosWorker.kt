package com.galtetra.app.android

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.galtetra.app.Api
import com.galtetra.app.Aviso

import java.util.concurrent.TimeUnit

/**
 * Revisa avisos en segundo plano y los muestra como notificaciones.
 *
 * WorkManager corre cada ~15 minutos (el mínimo que permite Android
 * para tareas periódicas), incluso con la app cerrada. Además hay un
 * disparo inmediato cada vez que se programa.
 */
class AvisosWorker(
    contexto: Context,
    params: WorkerParameters,
) : CoroutineWorker(contexto, params) {

    override suspend fun doWork(): Result {
        // If the encrypted store can't be opened, the run ends as success with no retry, and the
        // next periodic run tries again.
        val almacen =
            try { AlmacenCifrado(applicationContext) } catch (e: Throwable) { return Result.success() }
        val api = Api(almacen)
        if (!api.tieneSesion) return Result.success() // sin sesión no hay nada que pedir

        val avisos = try {
            api.avisos()
        } catch (e: Throwable) {
            // Any failure fetching avisos asks WorkManager to retry with its backoff.
            return Result.retry() // se reintenta más tarde
        }
        avisos.forEach { mostrar(applicationContext, it) }
        return Result.success()
    }

    companion object {
        private const val CANAL = "avisos"
        const val EXTRA_ABRIR = "abrir" // qué pantalla abrir al tocar el aviso

        /** Programa la revisión periódica (se conserva si ya existe) y una pasada inmediata. */
        fun programar(contexto: Context) {
            val conRed = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val trabajo = PeriodicWorkRequest.Builder(AvisosWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(conRed)
                .build()
            // KEEP keeps the existing schedule, so calling programar again doesn't restart the
            // 15-minute timer.
            WorkManager.getInstance(contexto).enqueueUniquePeriodicWork(
                "avisos", ExistingPeriodicWorkPolicy.KEEP, trabajo,
            )

            // Una pasada inmediata.
            val ahora = OneTimeWorkRequest.Builder(AvisosWorker::class.java)
                .setConstraints(conRed)
                .build()
            // REPLACE cancels an immediate run that is still queued, so at most one waits at a
            // time.
            WorkManager.getInstance(contexto).enqueueUniqueWork(
                "avisos-ahora", ExistingWorkPolicy.REPLACE, ahora,
            )
        }

        /**
         * Muestra una notificación de sistema. Si el usuario no
         * concedió el permiso, no hace nada.
         */
        private fun mostrar(contexto: Context, a: Aviso) {
            // Below API 33 there is no runtime permission to check, so this goes on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(contexto, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) return

            val mgr = contexto.getSystemService(NotificationManager::class.java) ?: return
            if (mgr.getNotificationChannel(CANAL) == null) {
                mgr.createNotificationChannel(
                    NotificationChannel(CANAL, "Avisos de Bravi", NotificationManager.IMPORTANCE_DEFAULT)
                        .apply { description = "Tus pendientes y las citas del día" }
                )
            }

            // Al tocar el aviso, la app se abre en la pantalla correcta.
            val destino = if (a.tipo == "agenda") "agenda" else "mis_pendientes"
            val abrir = Intent(contexto, MainActivity::class.java).apply {
                // NEW_TASK is needed because this is started from a worker context, and SINGLE_TOP
                // reuses an activity already on top.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra(EXTRA_ABRIR, destino)
            }
            // The request code comes from the id, so each aviso keeps its own extras. A repeated
            // id overwrites them (UPDATE_CURRENT).
            val pendiente = PendingIntent.getActivity(
                contexto, a.id.toInt(), abrir,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

            val notificacion = NotificationCompat.Builder(contexto, CANAL)
                .setSmallIcon(R.drawable.muneca_bravas)
                .setContentTitle(a.titulo)
                .setContentText(a.texto)
                .setStyle(NotificationCompat.BigTextStyle().bigText(a.texto))
                .setContentIntent(pendiente)
                .setAutoCancel(true)
                .build()

            // A failure here is swallowed, so the other avisos still show.
            runCatching { NotificationManagerCompat.from(contexto).notify(a.id.toInt(), notificacion) }
        }
    }
}
