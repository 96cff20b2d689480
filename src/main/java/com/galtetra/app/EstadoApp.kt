package com.galtetra.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Estado compartido entre pantallas. */
class EstadoApp(
    val almacen: Almacen,
    val dispositivo: String,
    /** Selector de fotos nativo; puede ser nulo. */
    val selector: SelectorImagen? = null,
    /** Versión instalada (0 = desconocida) y el actualizador nativo, si lo hay. */
    val versionCode: Int = 0,
    val actualizador: Actualizador? = null,
    /** Marcación nativa; puede ser nula. */
    val telefono: Telefono? = null,
    /** Reproductor nativo; puede ser nulo. */
    val reproductor: Reproductor? = null,
    /** Mascota nativa por plataforma; puede ser nula. */
    val mascota: Mascota? = null,
) {
    var destino by mutableStateOf<String?>(null)

    /**
     * This must stay above cargandoSesion, whose initializer reads api.tieneSesion. Property
     * initializers run in declaration order.
     */
    val api = Api(almacen)

    // Información de versión y si el aviso de versión nueva se cerró.
    var version by mutableStateOf<VersionApp?>(null)
    /**
     * Closing hides only the optional notice. The mandatory gate ignores this flag. A versionCode
     * of 0 falls outside 1 until n, so an unknown version triggers neither the gate nor the
     * notice.
     */
    var avisoVersionCerrado by mutableStateOf(false)

    /** Cortina de versión obligatoria: la app quedó debajo del mínimo → no se usa hasta actualizar. */
    val actualizacionObligatoria: Boolean
        get() = version?.let { versionCode in 1 until it.minima } == true

    /** Aviso opcional: hay versión nueva visible y el usuario no lo cerró. */
    val hayVersionNueva: Boolean
        get() = !avisoVersionCerrado && version?.let { versionCode in 1 until it.ultima.codigo } == true
    var usuario by mutableStateOf<Usuario?>(null)
    // Reanudación de sesión: arranca cargando si hay sesión guardada.
    var cargandoSesion by mutableStateOf(api.tieneSesion)
    var seccion by mutableStateOf(Seccion.Inicio)
    var codigoEntrada by mutableStateOf<String?>(null)
    var avisoEntrada by mutableStateOf<String?>(null)
    /** Mismo input de código para "Registrarse". */
    var registrando by mutableStateOf(false)
    /** Textos que se muestran en el modal de bienvenida. */
    var bienvenida by mutableStateOf<Pair<String, String>?>(null)
    /** El modal de bienvenida es global (no solo Inicio). */
    var mostrarBienvenida by mutableStateOf(false)

    // Panel propio por rol (cacheado para no recargar al navegar).
    var inicio by mutableStateOf<Inicio4?>(null)
    var equipo by mutableStateOf<List<Colaborador>?>(null)
    var servicios by mutableStateOf<List<Servicio>?>(null)
    var subMas by mutableStateOf<String?>(null)
    // Flujo de cobro: contextos del registro.
    var preCobro by mutableStateOf<PreCobro?>(null)     // cita prellenada (null = cobro manual con selector)
    var cobrosHoy by mutableStateOf<RespCobros?>(null)
    var clientas by mutableStateOf<List<Clienta>?>(null)
    var mi by mutableStateOf<Mi?>(null)                 // panel operativo del rol
    var cursoAbierto by mutableStateOf<Int?>(null)      // curso abierto en el visor
    var leccionAbierta by mutableStateOf<Int?>(null)    // lección abierta dentro del curso
    /** Mensaje breve que la app muestra abajo (snackbar). */
    var aviso by mutableStateOf<String?>(null)
    fun avisar(texto: String) { aviso = texto }

    /** Vuelve a leer el usuario (plan, foto, salón) sin salir de la pantalla; si falla se queda el anterior. */
    suspend fun refrescarSesion() { runCatching { api.yo() }.onSuccess { usuario = it } }

    // Compra de insumos en curso y pedidos que no se pudieron mandar, guardados en el almacén.
    private val json = Json { ignoreUnknownKeys = true }
    fun compraGuardada(): CompraEnCurso? = almacen.leer("compra")?.let { runCatching { json.decodeFromString<CompraEnCurso>(it) }.getOrNull() }
    fun guardarCompra(c: CompraEnCurso?) { if (c == null) almacen.borrar("compra") else almacen.guardar("compra", json.encodeToString(c)) }
    fun porSubir(): List<PedirCompra> = almacen.leer("por_subir")?.let { runCatching { json.decodeFromString<List<PedirCompra>>(it) }.getOrNull() } ?: emptyList()
    fun guardarPorSubir(l: List<PedirCompra>) { if (l.isEmpty()) almacen.borrar("por_subir") else almacen.guardar("por_subir", json.encodeToString(l)) }

    // Datos de prueba (no observables).
    var cursosPrueba: List<CursoResumen>? = null
    var cursoPrueba: CursoDetalle? = null
    var finanzasPrueba: Triple<Finanzas, FinDetalle, List<GastoNegocio>>? = null
    var misGastosPrueba: MisGastos? = null

    var insumos by mutableStateOf<RespInsumos?>(null)    // catálogo operativo de insumos
    var fichaClienta by mutableStateOf<Int?>(null)       // perfil de una clienta abierto
    var nuevoCobro by mutableStateOf<ClientaRef?>(null) // clienta del cobro que se abre
    /** Hoja "NUEVO COBRO": selector de clienta + método + monto. */
    var hojaCobroAbierta by mutableStateOf(false)
    /** Hojas del FAB: menú de funciones + agenda y registro de clienta. */
    var menuFunciones by mutableStateOf(false)
    var abrirNuevaCita by mutableStateOf(false)
    var abrirNuevaClienta by mutableStateOf(false)

    /**
     * Both contexts are overwritten on every call, so passing null clears anything left from an
     * earlier charge.
     */
    fun abrirCobro(clienta: ClientaRef? = null, pre: PreCobro? = null) {
        nuevoCobro = clienta
        preCobro = pre
        hojaCobroAbierta = true
    }
    // Hilo de chat abierto. Null = bandeja.
    var hiloAbierto by mutableStateOf<Int?>(null)
    /** Sección a la que volver al cerrar una vista anidada. */
    var seccionAntes by mutableStateOf<Seccion?>(null)

    /** Botón "atrás" lógico por pantalla: mientras hay alguno registrado, "atrás" se
     *  maneja aquí (sale del sub-modo) en vez de enviar la app al fondo. */
    val manejadoresAtras = mutableStateListOf<() -> Unit>()

    /** Hay algo que regresar: registro, panel del menú, algún modal/hoja o sub-sección.
     *  Solo cuando todo está en su estado base y estás en la raíz → "atrás" cierra la app. */
    val puedeRegresar: Boolean get() {
        val u = usuario ?: return registrando
        // Keep this list in step with the checks in regresar(). If this returns true for a state
        // regresar() doesn't handle, back does nothing instead of closing the app.
        return menuFunciones || hojaCobroAbierta || manejadoresAtras.isNotEmpty() ||
            hiloAbierto != null || fichaClienta != null || subMas != null ||
            seccion != seccionesDe(u).first()
    }

    /** Regresa un paso según el modo activo. */
    fun regresar() {
        val u = usuario
        if (u == null) { registrando = false; return }
        if (menuFunciones) { menuFunciones = false; return }
        if (hojaCobroAbierta) { hojaCobroAbierta = false; return }
        // Only the most recently registered handler runs, one per press. The function menu and the
        // charge sheet are checked first, so they close before any screen's own back handler runs.
        if (manejadoresAtras.isNotEmpty()) { manejadoresAtras.last().invoke(); return }
        if (hiloAbierto != null) { hiloAbierto = null; return }
        // Return to the section saved before opening the profile, then clear it so a later close
        // doesn't jump back again.
        if (fichaClienta != null) { fichaClienta = null; seccionAntes?.let { seccion = it }; seccionAntes = null; return }
        if (subMas != null) { subMas = null; seccionAntes?.let { seccion = it }; seccionAntes = null; return }
        // Root fallback. seccionesDe(u).first() throws if the role has no sections.
        seccion = seccionesDe(u).first(); seccionAntes = null
    }

    fun entrar(u: Usuario) {
        usuario = u; avisoEntrada = null; registrando = false
        // Drop the cached panels so a newly entered user never sees the previous user's data.
        inicio = null; cobrosHoy = null; clientas = null; mi = null; fichaClienta = null; equipo = null; servicios = null; subMas = null; insumos = null
        seccion = seccionesDe(u).first()   // arranca en su módulo principal
        // La bienvenida no se muestra aquí.
    }
}
