package com.galtetra.app.android

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.remember
import androidx.compose.ui.res.painterResource
import androidx.core.content.ContextCompat
import com.galtetra.app.Actualizador
import com.galtetra.app.App
import com.galtetra.app.EstadoApp
import com.galtetra.app.LogotipoBravi
import com.galtetra.app.Telefono
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

class MainActivity : ComponentActivity(), Actualizador, Telefono {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()
    // If the encrypted store can't be built, memory-only storage is used, so the app still starts
    // but nothing is persisted.
    val almacen =
        runCatching { AlmacenCifrado(applicationContext) }.getOrNull() ?: AlmacenEnMemoria()
    val dispositivo = "${Build.MANUFACTURER} ${Build.MODEL}".take(120)
    val imagenes = SelectorImagenAndroid(this)
    val puente = MascotaWeb()
    val codigoInicial = codigoDe(intent)
    val abrirInicial = intent.getStringExtra("abrir")
    AvisosWorker.programar(applicationContext)
    setContent {
      // remember keeps one EstadoApp across recompositions, and apply stores it in the field so
      // onNewIntent can reach it.
      val estado = remember {
        EstadoApp(almacen, dispositivo, imagenes, BuildConfig.VERSION_CODE, this, this, ReproductorAndroid(), puente).apply {
          codigoEntrada = codigoInicial
          destino = abrirInicial
          this@MainActivity.estado = this
        }
      }
      // Back is intercepted only while the state reports it can go back; otherwise the system
      // handles it.
      BackHandler(enabled = estado.puedeRegresar) { estado.regresar() }
      App(estado, painterResource(R.drawable.muneca_bravas), LogotipoBravi(painterResource(R.drawable.logo_bravi), painterResource(R.drawable.logo_bravi_claro)))
    }
  }

  /**
   * Null until the first composition; onNewIntent uses safe calls, so values arriving before then
   * are dropped.
   */
  private var estado: EstadoApp? = null

  // Lanzador del flujo de actualización de Google Play dentro de la app.
  private val lanzadorActualizacion =
      registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {}

  // Permiso de notificaciones (Android 13+) para los avisos.
  private val lanzadorPermiso =
      registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

  override fun actualizar(descarga: String, obligatoria: Boolean) {
    // Opens the download link in any viewer app; a failure such as no app to handle it is
    // swallowed.
    val navegador = { runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(descarga))) }; Unit }
    if (!instaladaDesdePlay()) return navegador()
    val gestor = AppUpdateManagerFactory.create(this)
    gestor.appUpdateInfo
        .addOnSuccessListener { info ->
          if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            gestor.startUpdateFlowForResult(info, lanzadorActualizacion, AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build())
          } else {
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))) }.onFailure { navegador() }
            Unit
          }
        }
        .addOnFailureListener { navegador() }
  }

  /** ¿La instaló Google Play? Sólo entonces se puede usar la actualización en-app. */
  private fun instaladaDesdePlay(): Boolean =
      runCatching {
            // From API 30 the install-source info is read, and earlier versions use the older
            // call. Any exception, such as the package not being found, yields false.
            val origen = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) packageManager.getInstallSourceInfo(packageName).installingPackageName
            else @Suppress("DEPRECATION") packageManager.getInstallerPackageName(packageName)
            origen == "com.android.vending"
          }
          .getOrDefault(false)

  override fun compartirTexto(texto: String) {
    // Hoja nativa de Android para compartir el texto con cualquier app.
    startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, texto) }, "Compartir"))
  }

  override fun pedirPermisoAvisos() {
    // Below API 33 there is no runtime prompt, and an already granted permission is not asked
    // again.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      lanzadorPermiso.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
  }

  // Intent nuevo con la app abierta: toma el código nuevo y el destino.
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Each value is replaced only when the new intent carries one, so an intent without a code
    // keeps the current one.
    codigoDe(intent)?.let { estado?.codigoEntrada = it }
    intent.getStringExtra("abrir")?.let { estado?.destino = it }
  }

  private fun codigoDe(intent: Intent?): String? {
    val data = intent?.data ?: return null
    if (data.scheme != "bravas" || data.host != "entrar") return null
    val codigo = data.getQueryParameter("c") ?: return null
    return codigo.takeIf { CODIGO.matches(it) }
  }

  companion object {
    /**
     * Exactly 32 letters, digits, underscores or hyphens; 31 characters, or any dot, fails the
     * match and codigoDe returns null.
     */
    private val CODIGO = Regex("^[A-Za-z0-9_-]{32}$")
  }
}
