package com.galtetra.app

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import io.ktor.util.reflect.typeInfo
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/** Base de la API; la propiedad de sistema bravas.api la cambia (p. ej. al servidor de pruebas). */
private val BASE = System.getProperty("bravas.api") ?: "https://api.salon.example/v1"

/**
 * Cliente HTTP del backend; envía el token de sesión como Bearer.
 */
/** Cliente HTTP delgado sobre la API REST. */
/**
 * Holds one session token that every request sends; when it is null, an empty bearer value is sent
 * instead.
 */
/**
 * Cliente HTTP de la API.
 */
// Cliente de la API autenticado con token Bearer
// Cliente HTTP. Token en memoria.
/**
 * Cliente de la API /v1. Guarda el token de sesión y lo envía en cada petición.
 */
class Api(private val almacen: Almacen?) {
    private companion object {
        const val CLAVE_TOKEN = "token"
    }

    // Tolerante a campos nuevos del servidor y a campos no enviados.
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    private val http = HttpClient {
        install(ContentNegotiation) { json(json) }
        install(HttpTimeout) { requestTimeoutMillis = 20_000; connectTimeoutMillis = 10_000 }
        // Non-2xx responses do not throw here; every call must check the status itself and turn
        // failures into ErrorApi.
        expectSuccess = false
    }

    /**
     * Restores the session saved by guardarSesion; with no almacen nothing persists.
     */
    private var token: String? = almacen?.leer(CLAVE_TOKEN)
    val tieneSesion: Boolean get() = token != null

    // ---------- helpers ----------
    private suspend inline fun <reified T> leer(r: HttpResponse): T {
        if (r.status.isSuccess()) return r.body()
        // If the error body cannot be parsed the code falls back to "error", so an unreadable 401
        // counts as a token failure.
        val c = runCatching { r.body<RespError>().error }.getOrDefault("error")
        // 401 con codigo "credenciales" NO es un token caido: no debe borrar la sesion.
        val porToken = r.status.value == 401 && c != "credenciales"
        if (porToken) cerrarLocal()
        throw ErrorApi(c, r.status.value)
    }

    /**
     * A null token clears only the in-memory copy; the stored value is overwritten only by a
     * non-null token.
     */
    private fun guardarSesion(t: String?) { token = t; if (t != null) almacen?.guardar(CLAVE_TOKEN, t) }

    // ---------- auth (sin token) ----------
    suspend fun login(email: String, password: String, dispositivo: String): Usuario {
        val r = http.post("$BASE/auth/login") {
            contentType(ContentType.Application.Json)
            setBody(Login(email.trim(), password, dispositivo = dispositivo))
        }
        val da = if (r.status.isSuccess()) r.body<RespLogin>()
                 else { val c = runCatching { r.body<RespError>().error }.getOrDefault("error"); if (r.status.value == 401 && c != "credenciales") cerrarLocal(); throw ErrorApi(c, r.status.value) }
        guardarSesion(da.token)
        return da.usuario
    }


    // On failure the server's error code is read from the body ("error" if unreadable);
    // a 401 other than bad credentials also clears the local session.
    @Throws(ErrorApi::class)
    suspend fun registrar(datos: Registro): Usuario {
        val res = http.post("$BASE/auth/registro") {
            contentType(ContentType.Application.Json)
            // Only nombre, salon and email are trimmed; copy passes every other field unchanged.
            setBody(datos.copy(nombre = datos.nombre.trim(), salon = datos.salon.trim(), email = datos.email.trim()))
        }
        if (!res.status.isSuccess()) {
            val code = try { res.body<RespError>().error } catch (e: Throwable) { "error" }
            if (res.status.value == 401 && code != "credenciales") cerrarLocal()
            throw ErrorApi(code, res.status.value)
        }
        val login = res.body<RespLogin>()
        // The token is stored only after a success status and a parsed login body.
        guardarSesion(login.token)
        return login.usuario
    }

    @Throws(ErrorApi::class)
    suspend fun canjear(codigo: String, dispositivo: String): Usuario {
        val res = http.post("$BASE/auth/canjear") {
            contentType(ContentType.Application.Json)
            setBody(Canje(codigo = codigo, dispositivo = dispositivo))
        }
        if (!res.status.isSuccess()) {
            // An unreadable error body becomes "error", so the status still reaches the caller.
            val code = try { res.body<RespError>().error } catch (e: Throwable) { "error" }
            // As in registrar, a 401 whose code isn't "credenciales" clears the local session
            // before the error is thrown.
            if (res.status.value == 401 && code != "credenciales") cerrarLocal()
            throw ErrorApi(code, res.status.value)
        }
        val login = res.body<RespLogin>()
        guardarSesion(login.token)
        return login.usuario
    }


    /** Devuelve el usuario actual; lanza ErrorApi si la respuesta no es correcta. */
    suspend fun yo(): Usuario {
        // With no token held, an empty bearer value is still sent, and the status check below
        // handles the result.
        val r = http.get("$BASE/me") { bearerAuth(token ?: "") }
        if (!r.status.isSuccess()) {
            // An unreadable error body falls back to "error", which is not "credenciales", so such
            // a 401 still closes the local session.
            val code = runCatching { r.body<RespError>().error }.getOrDefault("error")
            // Un 401 que no se deba a credenciales incorrectas invalida la sesión local.
            if (r.status.value == 401 && code != "credenciales") cerrarLocal()
            throw ErrorApi(code, r.status.value)
        }
        return r.body<RespMe>().usuario
    }

    /** Cambia el contexto (salón) en el backend y devuelve el usuario actualizado. */
    suspend fun cambiarSalon(idSalon: Int): Usuario {
        val r = http.post("$BASE/contexto") {
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(CambioContexto("salon", idSalon))
        }
        if (!r.status.isSuccess()) {
            // Same error rule as yo().
            val code = runCatching { r.body<RespError>().error }.getOrDefault("error")
            if (r.status.value == 401 && code != "credenciales") cerrarLocal()
            throw ErrorApi(code, r.status.value)
        }
        return r.body<RespMe>().usuario
    }

    suspend fun subirLogo(bytes: ByteArray, mime: String): Salon {
        return http.post("$BASE/salon/logo") {
            bearerAuth(token ?: "")
            // ContentType.parse throws on a malformed mime, so the upload fails before any request
            // goes out.
            contentType(ContentType.parse(mime))
            setBody(bytes)
        }.manejar<RespSalon>().salon
    }

    suspend fun cambiarTema(tema: String): Salon {
        return http.patch("$BASE/salon") {
            bearerAuth(token ?: "")
            // The JSON content type is what lets ContentNegotiation serialize CambioTema with
            // jsonApi.
            contentType(ContentType.Application.Json)
            setBody(CambioTema(tema))
        }.manejar<RespSalon>().salon
    }

    // Returns the parsed body on success; otherwise reads the server error,
    // drops the local session on 401 (except bad credentials) and throws ErrorApi.
    private suspend inline fun <reified T> HttpResponse.manejar(): T {
        if (status.isSuccess()) return body<T>()
        // An error body that does not parse as RespError yields "error", so a 401 without a
        // readable body still drops the local session.
        val msg = runCatching { body<RespError>().error }.getOrDefault("error")
        if (status.value == 401 && msg != "credenciales") cerrarLocal()
        throw ErrorApi(msg, status.value)
    }

    /** Cambia la mascota del salón. */
    suspend fun cambiarMascota(mascota: String): Salon {
        val resp = http.patch("$BASE/salon") {
            bearerAuth(token.orEmpty()); contentType(ContentType.Application.Json)
            setBody(CambioMascota(mascota))
        }
        if (resp.status.isSuccess()) return resp.body<RespSalon>().salon
        // If the error body can't be read as RespError, the code falls back to "error", so an
        // unreadable 401 still counts as an expired session.
        val cod = runCatching { resp.body<RespError>().error }.getOrDefault("error")
        // Un 401 que no es de credenciales indica que la sesión caducó: se cierra localmente
        if (resp.status.value == 401 && cod != "credenciales") cerrarLocal()
        // On any non-2xx status, callers get ErrorApi, and only after any local sign-out has run.
        throw ErrorApi(cod, resp.status.value)
    }

    /** Elimina el logo del salón. */
    suspend fun quitarLogo(): Salon {
        val resp = http.delete("$BASE/salon/logo") {
            bearerAuth(token.orEmpty())
        }
        if (resp.status.isSuccess()) return resp.body<RespSalon>().salon
        // Same fallback as cambiarMascota: an unreadable error body yields "error".
        val cod = runCatching { resp.body<RespError>().error }.getOrDefault("error")
        // Un 401 que no es de credenciales indica que la sesión caducó: se cierra localmente
        if (resp.status.value == 401 && cod != "credenciales") cerrarLocal()
        throw ErrorApi(cod, resp.status.value)
    }

    // Un 401 que no sea de credenciales invalida la sesión local antes de lanzar el error.
    suspend fun subirFoto(idUsuario: Int, bytes: ByteArray, mime: String): String? {
        val r = http.post("$BASE/colaboradores/$idUsuario/foto") { bearerAuth(token ?: ""); contentType(ContentType.parse(mime)); setBody(bytes) }
        // If the error body can't be read as RespError, the code "error" is used, so the 401 check
        // and ErrorApi still run.
        if (!r.status.isSuccess()) { val err = runCatching { r.body<RespError>().error }.getOrDefault("error"); if (r.status.value == 401 && err != "credenciales") cerrarLocal(); throw ErrorApi(err, r.status.value) }
        return r.body<RespFoto>().foto
    }

    suspend fun quitarFoto(idUsuario: Int) {
        val r = http.delete("$BASE/colaboradores/$idUsuario/foto") { bearerAuth(token ?: "") }
        // Even on success the body must decode as RespFoto, or the call throws.
        if (r.status.isSuccess()) r.body<RespFoto>() else { val err = runCatching { r.body<RespError>().error }.getOrDefault("error"); if (r.status.value == 401 && err != "credenciales") cerrarLocal(); throw ErrorApi(err, r.status.value) }
    }


    /** Sube la foto de la clienta. Devuelve la foto indicada en la respuesta. */
    suspend fun subirFotoClienta(id: Int, bytes: ByteArray?, mime: String): String? {
        val resp = http.post("$BASE/clientas/$id/foto") {
            // With no token the request still goes out, carrying an empty bearer value.
            bearerAuth(token ?: "")
            // The mime is parsed while building the request, so a malformed one throws before
            // anything is sent.
            contentType(ContentType.parse(mime))
            setBody(bytes)
        }
        if (!resp.status.isSuccess()) {
            // A body that is not a RespError falls back to "error", so an unreadable 401 still
            // counts as non-credentials and closes the local session.
            val msg = runCatching { resp.body<RespError>().error }.getOrDefault("error")
            // Un 401 que no sea por credenciales cierra la sesión local
            if (resp.status.value == 401 && msg != "credenciales") cerrarLocal()
            throw ErrorApi(msg, resp.status.value)
        }
        return resp.body<RespFoto>().foto
    }

    suspend fun incidencias(): List<Incidencia> {
        val resp = http.get("$BASE/incidencias") {
            bearerAuth(token ?: "")
        }
        if (!resp.status.isSuccess()) {
            val msg = runCatching { resp.body<RespError>().error }.getOrDefault("error")
            // Un 401 que no sea por credenciales cierra la sesión local
            if (resp.status.value == 401 && msg != "credenciales") cerrarLocal()
            throw ErrorApi(msg, resp.status.value)
        }
        return resp.body<RespIncidencias>().incidencias
    }


    @Throws(ErrorApi::class)
    suspend fun crearIncidencia(n: NuevaIncidencia) {
        val r = http.post("$BASE/incidencias") {
            // With no token, an empty bearer value is still sent.
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(n)
        }
        if (!r.status.isSuccess()) {
            // A body that is not a RespError yields "error", which never equals "credenciales", so
            // such a 401 also closes the session.
            val msg = try {
                r.body<RespError>().error
            } catch (_: Throwable) {
                "error"
            }
            // Un 401 que no venga de credenciales erróneas invalida la sesión local.
            if (r.status.value == 401 && msg != "credenciales") {
                // The local session is cleared before throwing, so a caller that catches ErrorApi
                // already sees it closed.
                cerrarLocal()
            }
            throw ErrorApi(msg, r.status.value)
        }
        r.body<JsonObject>()
    }

    suspend fun resolverIncidencia(id: Int, estado: String) {
        val r = http.patch("$BASE/incidencias/$id") {
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(CambioIncidencia(estado))
        }
        if (!r.status.isSuccess()) {
            val msg = try {
                r.body<RespError>().error
            } catch (_: Throwable) {
                "error"
            }
            if (r.status.value == 401 && msg != "credenciales") {
                cerrarLocal()
            }
            throw ErrorApi(msg, r.status.value)
        }
        r.body<JsonObject>()
    }

    suspend fun preguntas(cita: Int? = null): RespHilos {
        val r = http.get("$BASE/preguntas") {
            bearerAuth(token ?: "")
            // A null cita sends no filter parameter.
            if (cita != null) parameter("cita", cita)
        }
        if (!r.status.isSuccess()) {
            // If the error body fails to parse, the message falls back to "error", so ErrorApi
            // always gets one.
            val err = try { r.body<RespError>().error } catch (e: Throwable) { "error" }
            // A 401 whose error is "credenciales" throws without calling cerrarLocal; any other
            // 401 calls it before throwing.
            if (r.status.value == 401 && err != "credenciales") cerrarLocal()
            throw ErrorApi(err, r.status.value)
        }
        return r.body()
    }

    suspend fun hilo(id: Int): RespHilo {
        val r = http.get("$BASE/preguntas/$id") { bearerAuth(token ?: "") }
        if (!r.status.isSuccess()) {
            val err = try { r.body<RespError>().error } catch (e: Throwable) { "error" }
            if (r.status.value == 401 && err != "credenciales") cerrarLocal()
            throw ErrorApi(err, r.status.value)
        }
        return r.body()
    }


    suspend fun responder(id: Int, texto: String): RespHilo {
        val r = http.post("$BASE/preguntas/$id") {
            // With no token an empty bearer value is still sent, so the request goes out and any
            // rejection takes the error path below.
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(NuevoMensaje(texto))
        }
        if (r.status.isSuccess()) return r.body()
        // Falls back to "error" when the error body cannot be read
        val m = runCatching { r.body<RespError>().error }.getOrDefault("error")
        // A 401 calls cerrarLocal unless the server's error is "credenciales"; that case, like
        // every other failure, only throws.
        if (r.status.value == 401 && m != "credenciales") cerrarLocal()
        // ErrorApi carries the HTTP status code alongside the message.
        throw ErrorApi(m, r.status.value)
    }

    suspend fun preguntarCita(idCita: Int, texto: String, idPara: Int?): RespHilo {
        val r = http.post("$BASE/citas/$idCita/preguntas") {
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(NuevoMensaje(texto, idPara))
        }
        if (r.status.isSuccess()) return r.body()
        // Falls back to "error" when the error body cannot be read
        val m = runCatching { r.body<RespError>().error }.getOrDefault("error")
        if (r.status.value == 401 && m != "credenciales") cerrarLocal()
        throw ErrorApi(m, r.status.value)
    }


    /** Borra una incidencia. */
    suspend fun borrarIncidencia(id: Int) {
        // With no token, an empty bearer value is still sent rather than skipping the header.
        val r = http.delete("$BASE/incidencias/$id") { bearerAuth(token ?: "") }
        if (!r.status.isSuccess()) {
            // If the error body is missing or not a RespError, the code falls back to "error", so
            // a 401 without a body also closes the session.
            val err = runCatching { r.body<RespError>().error }.getOrDefault("error")
            // Un 401 que no sea de credenciales cierra la sesión local.
            if (r.status.value == 401 && err != "credenciales") cerrarLocal()
            // Thrown even after the session closes, so callers still get the status code.
            throw ErrorApi(err, r.status.value)
        }
        r.body<JsonObject>()
    }

    /** Datos de la pantalla de inicio. */
    @Throws(ErrorApi::class)
    suspend fun inicio(): Inicio4 {
        val r = http.get("$BASE/inicio") { bearerAuth(token ?: "") }
        if (!r.status.isSuccess()) {
            val err = runCatching { r.body<RespError>().error }.getOrDefault("error")
            // Un 401 que no sea de credenciales cierra la sesión local.
            if (r.status.value == 401 && err != "credenciales") cerrarLocal()
            throw ErrorApi(err, r.status.value)
        }
        return r.body<Inicio4>()
    }

    // Server calls for appointments and reminders; failed responses become ErrorApi.
    suspend fun citas(desde: String, hasta: String, colaborador: Int? = null): List<Cita> {
        val resp = http.get("$BASE/citas") {
            bearerAuth(token ?: "")
            parameter("desde", desde); parameter("hasta", hasta)
            // When null, the colaborador parameter is left out entirely instead of being sent
            // empty.
            if (colaborador != null) parameter("colaborador", colaborador)
        }
        if (resp.status.isSuccess()) return resp.body<RespCitas>().citas
        // If the error body is missing or doesn't parse as RespError, this falls back to "error",
        // so a 401 still clears the session below.
        val c = runCatching { resp.body<RespError>().error }.getOrDefault("error")
        // On 401, unless the server reports wrong credentials, clear the local session.
        if (resp.status.value == 401 && c != "credenciales") cerrarLocal()
        // Thrown for every non-success status, after any session clearing, carrying the HTTP
        // status code.
        throw ErrorApi(c, resp.status.value)
    }

    suspend fun recordatorios(dia: String): RespRecordatorios {
        val resp = http.get("$BASE/recordatorios") {
            bearerAuth(token ?: "")
            parameter("dia", dia)
        }
        if (resp.status.isSuccess()) return resp.body<RespRecordatorios>()
        // As in citas, an unreadable error body becomes "error".
        val c = runCatching { resp.body<RespError>().error }.getOrDefault("error")
        // On 401, unless the server reports wrong credentials, clear the local session.
        if (resp.status.value == 401 && c != "credenciales") cerrarLocal()
        throw ErrorApi(c, resp.status.value)
    }

    // Calls that mark a reminder on an appointment and create a new appointment.
    // A failed call throws ErrorApi with the server's error code ("error" if it can't be read);
    // a 401 that isn't about credentials also clears the local session.
    suspend fun marcarRecordatorio(id: Int) {
        // With no token the request still goes out, carrying an empty bearer value.
        val resp = http.post("$BASE/citas/$id/recordatorio") { bearerAuth(token ?: "") }
        if (!resp.status.isSuccess()) {
            // The parse is wrapped so an unreadable error body becomes "error" instead of
            // replacing ErrorApi with a parse exception.
            val codigo = runCatching { resp.body<RespError>().error }.getOrDefault("error")
            // A 401 clears the local session unless its code is "credenciales"; the error is
            // thrown either way.
            if (resp.status.value == 401 && codigo != "credenciales") cerrarLocal()
            throw ErrorApi(codigo, resp.status.value)
        }
        // The result is discarded, but a success body that isn't a JSON object still throws here.
        resp.body<JsonObject>()
    }

    suspend fun crearCita(c: NuevaCita): Cita {
        val resp = http.post("$BASE/citas") {
            bearerAuth(token ?: ""); contentType(ContentType.Application.Json); setBody(c)
        }
        if (!resp.status.isSuccess()) {
            val codigo = runCatching { resp.body<RespError>().error }.getOrDefault("error")
            if (resp.status.value == 401 && codigo != "credenciales") cerrarLocal()
            throw ErrorApi(codigo, resp.status.value)
        }
        return resp.body<RespCita>().cita
    }

    /**
     * Each call sends the current token as bearer auth, and any non-2xx response becomes ErrorApi with
     * the server's error code and HTTP status.
     */
    suspend fun cambiarCita(id: Int, estado: String): Cita {
        val resp = http.request {
            method = HttpMethod.Patch
            url("$BASE/citas/$id")
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(CambioCita(estado))
        }
        if (!resp.status.isSuccess()) {
            // The error body may be missing or not match RespError, so runCatching falls back to
            // the code "error" and ErrorApi still carries the real status.
            val codigo = runCatching { resp.body<RespError>().error }.getOrDefault("error")
            // Un 401 que no sea de credenciales cierra la sesión local.
            if (resp.status.value == 401 && codigo != "credenciales") cerrarLocal()
            throw ErrorApi(codigo, resp.status.value)
        }
        return resp.body<RespCita>().cita
    }

    suspend fun servicios(): List<Servicio> {
        val resp = http.request {
            method = HttpMethod.Get
            url("$BASE/servicios")
            bearerAuth(token ?: "")
        }
        if (!resp.status.isSuccess()) {
            val codigo = runCatching { resp.body<RespError>().error }.getOrDefault("error")
            // Un 401 que no sea de credenciales cierra la sesión local.
            if (resp.status.value == 401 && codigo != "credenciales") cerrarLocal()
            throw ErrorApi(codigo, resp.status.value)
        }
        return resp.body<RespServicios>().servicios
    }


    suspend fun crearServicio(s: NuevoServicio) {
        http.post("$BASE/servicios") {
            // With no token, an empty bearer value is still sent.
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(s)
        }.also { r ->
            if (!r.status.isSuccess()) {
                // If the error body cannot be decoded, the message falls back to "error", so
                // ErrorApi always gets one.
                val m = runCatching { r.body<RespError>().error }.getOrDefault("error")
                // A 401 whose message is "credenciales" does not call cerrarLocal; any other 401
                // does, before the throw.
                if (r.status.value == 401 && m != "credenciales") cerrarLocal()
                throw ErrorApi(m, r.status.value)
            }
            r.body<JsonObject>()
        }
    }

    suspend fun colaboradores(desde: String? = null, hasta: String? = null): List<Colaborador> =
        http.get("$BASE/colaboradores") {
            bearerAuth(token ?: "")
            // Null bounds are left out of the query, not sent empty.
            desde?.let { parameter("desde", it) }
            hasta?.let { parameter("hasta", it) }
        }.let { r ->
            if (!r.status.isSuccess()) {
                val m = runCatching { r.body<RespError>().error }.getOrDefault("error")
                if (r.status.value == 401 && m != "credenciales") cerrarLocal()
                throw ErrorApi(m, r.status.value)
            }
            r.body<RespColaboradores>().colaboradores
        }

    /** Cualquier respuesta no-2xx cae aquí: se lee el mensaje de error y el código. */
    private suspend fun HttpResponse.check() {
        if (!status.isSuccess()) {
            // An unreadable error body falls back to "error", so any 401 without the
            // "credenciales" message, including one whose body can't be parsed, clears the local
            // session.
            val msg = runCatching { body<RespError>().error }.getOrDefault("error")
            // Un 401 que no sea por credenciales erradas cierra la sesión local.
            if (status.value == 401 && msg != "credenciales") cerrarLocal()
            throw ErrorApi(msg, status.value)
        }
    }

    suspend fun colaborador(id: Int): FichaColaborador {
        val r = http.get("$BASE/colaboradores/$id") { bearerAuth(token ?: "") }
        // check runs before body so a non-2xx reply throws ErrorApi instead of being parsed as a
        // FichaColaborador.
        r.check(); return r.body()
    }

    suspend fun cambiarAcuerdo(id: Int, a: AcuerdoParcial): FichaColaborador {
        val r = http.patch("$BASE/colaboradores/$id") {
            bearerAuth(token ?: ""); contentType(ContentType.Application.Json)
            setBody(CambioAcuerdo(a))
        }
        r.check(); return r.body()
    }


    suspend fun agregarMiembro(m: NuevoMiembro) {
        val r = http.post("$BASE/colaboradores") {
            // With no token yet, the request still carries a bearer header, with an empty value.
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(m)
        }
        if (!r.status.isSuccess()) {
            // Server error text, or "error" when the body cannot be read
            val msg = runCatching { r.body<RespError>().error }.getOrDefault("error")
            // A 401 whose error text is "credenciales" leaves the local session alone; any other
            // 401 calls cerrarLocal before throwing.
            if (r.status.value == 401 && msg != "credenciales") cerrarLocal()
            throw ErrorApi(msg, r.status.value)
        }
        // A successful reply must decode as a JSON object, or this call throws.
        r.body<JsonObject>()
    }

    suspend fun finanzas(): Finanzas {
        // Failures follow the same 401 and ErrorApi rules as agregarMiembro.
        val r = http.get("$BASE/finanzas") { bearerAuth(token ?: "") }
        if (!r.status.isSuccess()) {
            // Server error text, or "error" when the body cannot be read
            val msg = runCatching { r.body<RespError>().error }.getOrDefault("error")
            if (r.status.value == 401 && msg != "credenciales") cerrarLocal()
            throw ErrorApi(msg, r.status.value)
        }
        return r.body()
    }

    // Finanzas del período [desde, hasta].
    suspend fun finanzas(desde: String, hasta: String): Finanzas {
        val response = http.get("$BASE/finanzas") {
            // A null token still sends the Authorization header, with an empty bearer value.
            bearerAuth(token ?: "")
            parameter("desde", desde)
            parameter("hasta", hasta)
        }
        if (!response.status.isSuccess()) {
            // Mensaje del servidor, o "error" si el cuerpo no se puede leer.
            val error = runCatching { response.body<RespError>().error }.getOrDefault("error")
            // Un 401 que no sea por credenciales invalida la sesión local.
            if (response.status.value == 401 && error != "credenciales") {
                // This runs before the throw, so callers catching ErrorApi on a session 401
                // already see the local session closed.
                cerrarLocal()
            }
            // The HTTP status travels with the message so callers can tell a 401 from other
            // failures.
            throw ErrorApi(error, response.status.value)
        }
        // A success body that fails to deserialize throws Ktor's own exception, not ErrorApi.
        return response.body()
    }

    // Detalle de finanzas para el período elegido.
    suspend fun finanzasDetalle(desde: String, hasta: String): FinDetalle {
        val response = http.get("$BASE/finanzas/detalle") {
            bearerAuth(token ?: "")
            parameter("desde", desde)
            parameter("hasta", hasta)
        }
        // Error handling must stay identical to finanzas.
        if (!response.status.isSuccess()) {
            // Mensaje del servidor, o "error" si el cuerpo no se puede leer.
            val error = runCatching { response.body<RespError>().error }.getOrDefault("error")
            // Un 401 que no sea por credenciales invalida la sesión local.
            if (response.status.value == 401 && error != "credenciales") {
                cerrarLocal()
            }
            throw ErrorApi(error, response.status.value)
        }
        return response.body()
    }


    suspend fun gastos(desde: String, hasta: String): List<GastoNegocio> {
        val r = http.get("$BASE/gastos") {
            // With no token, an empty bearer value is still sent instead of leaving the header
            // out.
            bearerAuth(token.orEmpty())
            parameter("desde", desde); parameter("hasta", hasta)
        }
        if (r.status.isSuccess()) return r.body<RespGastos>().gastos
        // An unreadable error body falls back to "error", so the status code still reaches the
        // caller.
        val err = runCatching { r.body<RespError>().error }.getOrDefault("error")
        // A 401 that is not a credentials error clears the local session
        if (r.status.value == 401 && err != "credenciales") cerrarLocal()
        throw ErrorApi(err, r.status.value)
    }

    suspend fun borrarGasto(id: Int) {
        val r = http.delete("$BASE/gastos/$id") { bearerAuth(token.orEmpty()) }
        // The success body is parsed as a JSON object and then discarded.
        if (r.status.isSuccess()) { r.body<JsonObject>(); return }
        val err = runCatching { r.body<RespError>().error }.getOrDefault("error")
        // A 401 that is not a credentials error clears the local session
        if (r.status.value == 401 && err != "credenciales") cerrarLocal()
        throw ErrorApi(err, r.status.value)
    }

    // ----- Mis gastos -----
    /** Gastos del periodo [desde, hasta]. */
    @Throws(ErrorApi::class)
    suspend fun misGastos(desde: String?, hasta: String?): MisGastos {
        val r = http.get("$BASE/mis-gastos") {
            // A null token is sent as an empty bearer value. A null desde or hasta adds no query
            // parameter, leaving that end of the period open.
            bearerAuth(token ?: ""); parameter("desde", desde); parameter("hasta", hasta)
        }
        if (!r.status.isSuccess()) {
            // Código de error del cuerpo, o "error" si no se puede leer
            val err = runCatching { r.body<RespError>().error }.getOrDefault("error")
            // A 401 ends the local session unless its code is "credenciales", so that one error
            // keeps the session and only throws.
            if (r.status.value == 401 && err != "credenciales") cerrarLocal()
            throw ErrorApi(err, r.status.value)
        }
        return r.body()
    }

    /** Añade un gasto. */
    suspend fun crearMiGasto(g: NuevoMiGasto) {
        val r = http.post("$BASE/mis-gastos") {
            bearerAuth(token ?: ""); contentType(ContentType.Application.Json); setBody(g)
        }
        if (!r.status.isSuccess()) {
            // Código de error del cuerpo, o "error" si no se puede leer
            val err = runCatching { r.body<RespError>().error }.getOrDefault("error")
            if (r.status.value == 401 && err != "credenciales") cerrarLocal()
            throw ErrorApi(err, r.status.value)
        }
        // A successful reply must parse as a JSON object, or the call still throws.
        r.body<JsonObject>()
    }

    suspend fun cursos(): List<CursoResumen> {
        val r = http.get("$BASE/cursos") {
            bearerAuth(token ?: "")
        }
        if (!r.status.isSuccess()) {
            // If the error body is not a RespError, the message falls back to "error", so any
            // failure still throws ErrorApi with its status.
            val msg = runCatching { r.body<RespError>().error }.getOrElse { "error" }
            // A 401 runs cerrarLocal unless the error text is "credenciales"; the ErrorApi is
            // thrown either way.
            if (r.status.value == 401 && msg != "credenciales") cerrarLocal()
            throw ErrorApi(msg, r.status.value)
        }
        return r.body<RespCursos>().cursos
    }

    // --- Gastos personales ---

    suspend fun borrarMiGasto(id: Int) {
        val r = http.delete("$BASE/mis-gastos/$id") {
            bearerAuth(token ?: "")
        }
        if (!r.status.isSuccess()) {
            val msg = runCatching { r.body<RespError>().error }.getOrElse { "error" }
            if (r.status.value == 401 && msg != "credenciales") cerrarLocal()
            throw ErrorApi(msg, r.status.value)
        }
        // The response body must still be a JSON object
        r.body<JsonObject>()
    }


    suspend fun curso(id: Int): CursoDetalle {
        // A null token still sends an Authorization header, with an empty bearer value.
        val resp = http.get("$BASE/cursos/$id") { bearerAuth(token ?: "") }
        if (resp.status.isSuccess()) return resp.body()
        // A body that isn't a RespError becomes the message "error", so ErrorApi always carries a
        // string.
        val msg = try { resp.body<RespError>().error } catch (_: Throwable) { "error" }
        // A 401 outside of a credentials error drops the local session
        if (resp.status.value == 401 && msg != "credenciales") cerrarLocal()
        throw ErrorApi(msg, resp.status.value)
    }

    // Marca avance de una lección
    suspend fun avanceLeccion(id: Int, a: AvanceLeccion?) {
        val resp = http.post("$BASE/cursos/lecciones/$id/avance") {
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(a)
        }
        // The success body must parse as a JSON object; its content is discarded.
        if (resp.status.isSuccess()) { resp.body<JsonObject>(); return }
        val msg = try { resp.body<RespError>().error } catch (_: Throwable) { "error" }
        // A 401 outside of a credentials error drops the local session
        if (resp.status.value == 401 && msg != "credenciales") cerrarLocal()
        throw ErrorApi(msg, resp.status.value)
    }

    /** Liga a la Academia. */
    suspend fun entrarAcademy(): String {
        val r = http.post("$BASE/cursos/entrar") {
            // With no token, an empty bearer value is sent and the server's status decides.
            bearerAuth(token ?: "")
        }
        if (!r.status.isSuccess()) {
            // If the error body does not parse, the error text falls back to "error".
            val err = runCatching { r.body<RespError>().error }.getOrDefault("error")
            // A 401 whose error is "credenciales" skips cerrarLocal; any other 401 calls it before
            // throwing.
            if (r.status.value == 401 && err != "credenciales") cerrarLocal()
            throw ErrorApi(err, r.status.value)
        }
        return r.body<LigaAcademy>().url
    }

    suspend fun crearGasto(g: NuevoGasto) {
        val r = http.post("$BASE/gastos") {
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(g)
        }
        if (!r.status.isSuccess()) {
            val err = runCatching { r.body<RespError>().error }.getOrDefault("error")
            // Same 401 rule as in entrarAcademy.
            if (r.status.value == 401 && err != "credenciales") cerrarLocal()
            throw ErrorApi(err, r.status.value)
        }
        r.body<JsonObject>()
    }


    // ----- sales -----

    suspend fun crearPago(p: NuevoPago): Unit {
        // With no token, an empty bearer value is sent.
        val r = http.request("$BASE/pagos") { method = HttpMethod.Post; bearerAuth(token ?: ""); contentType(ContentType.Application.Json); setBody(p) }
        if (!r.status.isSuccess()) {
            // If the error body doesn't parse as RespError, the message falls back to "error".
            val msg = runCatching { r.body<RespError>().error }.getOrDefault("error")
            // A 401 drops the local session unless the server reports "credenciales", and ErrorApi
            // is thrown either way.
            if (r.status.value == 401 && msg != "credenciales") cerrarLocal()
            throw ErrorApi(msg, r.status.value)
        }
        r.body<JsonObject>()
    }

    // ----- clienta -----

    @Throws(ErrorApi::class)
    suspend fun clientas(buscar: String = ""): List<Clienta> {
        // A blank or whitespace-only search sends no q parameter.
        val r = http.request("$BASE/clientas") { method = HttpMethod.Get; bearerAuth(token ?: ""); if (buscar.isNotBlank()) parameter("q", buscar) }
        if (!r.status.isSuccess()) {
            val msg = runCatching { r.body<RespError>().error }.getOrDefault("error")
            if (r.status.value == 401 && msg != "credenciales") cerrarLocal()
            throw ErrorApi(msg, r.status.value)
        }
        return r.body<RespClientas>().clientas
    }


    /**
     * Each call checks the status before decoding, so a failed response surfaces as ErrorApi rather
     * than a decode error.
     */
    suspend fun clienta(id: Int): RespClienta {
        val r = http.get("$BASE/clientas/$id") {
            bearerAuth(token ?: "")
        }
        if (!r.status.isSuccess()) {
            // A missing or unreadable error body falls back to the code "error", so the status is
            // still reported.
            val codigo = runCatching { r.body<RespError>().error }.getOrDefault("error")
            // A 401 that is not a login failure drops the local session
            if (r.status.value == 401 && codigo != "credenciales") cerrarLocal()
            throw ErrorApi(codigo, r.status.value)
        }
        return r.body()
    }

    suspend fun crearClienta(c: NuevaClienta): Clienta {
        val r = http.post("$BASE/clientas") {
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(c)
        }
        if (!r.status.isSuccess()) {
            val codigo = runCatching { r.body<RespError>().error }.getOrDefault("error")
            // A 401 that is not a login failure drops the local session
            if (r.status.value == 401 && codigo != "credenciales") cerrarLocal()
            throw ErrorApi(codigo, r.status.value)
        }
        // The created record arrives in the same RespClienta envelope that clienta returns, and is
        // unwrapped here.
        return r.body<RespClienta>().clienta
    }


    /**
     * Both calls share one token, and an expired session in either call runs cerrarLocal.
     */
    @Throws(ErrorApi::class)
    suspend fun cobros(): RespCobros {
        val response = http.get("$BASE/cobros") {
            // With no token, the header carries an empty bearer value instead of being left out.
            bearerAuth(token ?: "")
        }
        if (!response.status.isSuccess()) {
            // Error code from the body, or "error" when it cannot be read
            val codigo = runCatching { response.body<RespError>().error }.getOrDefault("error")
            // A 401 other than bad credentials means the session is gone
            if (response.status.value == 401 && codigo != "credenciales") {
                cerrarLocal()
            }
            // Thrown after any cerrarLocal call, so callers still get the code and HTTP status.
            throw ErrorApi(codigo, response.status.value)
        }
        return response.body<RespCobros>()
    }

    @Throws(ErrorApi::class)
    suspend fun cobrar(c: NuevoCobro): Cobro {
        val response = http.post("$BASE/cobros") {
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(c)
        }
        if (!response.status.isSuccess()) {
            // Error code from the body, or "error" when it cannot be read
            val codigo = runCatching { response.body<RespError>().error }.getOrDefault("error")
            // A 401 other than bad credentials means the session is gone
            if (response.status.value == 401 && codigo != "credenciales") {
                cerrarLocal()
            }
            throw ErrorApi(codigo, response.status.value)
        }
        // The created charge arrives wrapped in RespCobro, and only its cobro field is returned.
        return response.body<RespCobro>().cobro
    }

    suspend fun pedirCancelacion(id: Int, motivo: String, detalle: String?): RespPedirCancelacion {
        // With no token set, an empty bearer value is still sent.
        val r = http.post("$BASE/cobros/$id/cancelar") { bearerAuth(token ?: ""); contentType(ContentType.Application.Json); setBody(PedirCancelacion(motivo, detalle)) }
        if (!r.status.isSuccess()) {
            // Falls back to "error" when the error body can't be read
            val error = runCatching { r.body<RespError>().error }.getOrDefault("error")
            // A 401 whose error is "credenciales" throws without calling cerrarLocal. Any other
            // 401 calls it first. Every failure then throws ErrorApi with the status code.
            if (r.status.value == 401 && error != "credenciales") cerrarLocal()
            throw ErrorApi(error, r.status.value)
        }
        return r.body()
    }
    suspend fun cancelaciones(): List<Cancelacion> {
        val r = http.get("$BASE/cancelaciones") { bearerAuth(token ?: "") }
        if (!r.status.isSuccess()) {
            val error = runCatching { r.body<RespError>().error }.getOrDefault("error")
            if (r.status.value == 401 && error != "credenciales") cerrarLocal()
            throw ErrorApi(error, r.status.value)
        }
        return r.body<RespCancelaciones>().cancelaciones
    }

    /**
     * Propuestas de acuerdo que el sitio nos ofrece.
     */
    @Throws(ErrorApi::class)
    suspend fun propuestas(): List<Propuesta> {
        val resp = http.request("$BASE/acuerdos/propuestas") {
            bearerAuth(token ?: "")
        }
        if (resp.status.isSuccess()) return resp.body<RespPropuestas>().propuestas
        // An error body that is missing or not a RespError falls back to the message "error".
        val msg = runCatching { resp.body<RespError>().error }.getOrDefault("error")
        // A 401 calls cerrarLocal unless the error text is "credenciales"; ErrorApi is thrown in
        // both cases.
        if (resp.status.value == 401 && msg != "credenciales") cerrarLocal()
        throw ErrorApi(msg, resp.status.value)
    }

    /**
     * Returns on any 2xx status; otherwise throws ErrorApi with the server's error text and the
     * HTTP status code.
     */
    suspend fun resolverCancelacion(id: Int, aceptar: Boolean, respuesta: String?) {
        val resp = http.post("$BASE/cancelaciones/$id") {
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(ResolverCancelacion(aceptar, respuesta))
        }
        if (resp.status.isSuccess()) {
            resp.body<JsonObject>() // consumir
            return
        }
        val msg = runCatching { resp.body<RespError>().error }.getOrDefault("error")
        if (resp.status.value == 401 && msg != "credenciales") cerrarLocal()
        throw ErrorApi(msg, resp.status.value)
    }

    /** Envía la acción elegida para una propuesta junto con una respuesta de texto. */
    suspend fun resolverPropuesta(id: Int, accion: String, respuesta: String?) {
        // accion becomes the last path segment, so id 7 gives ".../propuestas/7/" followed by
        // accion.
        val r = http.post("$BASE/acuerdos/propuestas/$id/$accion") {
            // With no token, an empty bearer value is still sent.
            bearerAuth(token ?: ""); contentType(ContentType.Application.Json); setBody(RespuestaTexto(respuesta))
        }
        if (!r.status.isSuccess()) {
            // If the error body cannot be read as RespError, the message falls back to "error".
            val msg = runCatching { r.body<RespError>().error }.getOrDefault("error")
            // A 401 whose error text is "credenciales" skips cerrarLocal; any other 401 calls it
            // before the ErrorApi is thrown.
            if (r.status.value == 401 && msg != "credenciales") cerrarLocal()
            throw ErrorApi(msg, r.status.value)
        }
        r.body<JsonObject>()
    }

    suspend fun reglamento(): RespReglamento {
        val r = http.get("$BASE/reglamento") { bearerAuth(token ?: "") }
        if (!r.status.isSuccess()) {
            val msg = runCatching { r.body<RespError>().error }.getOrDefault("error")
            if (r.status.value == 401 && msg != "credenciales") cerrarLocal()
            throw ErrorApi(msg, r.status.value)
        }
        return r.body()
    }


    /** Registra la aceptación o el rechazo del reglamento, con un comentario opcional. */
    suspend fun responderReglamento(acepta: Boolean, comentario: String?) {
        val r = http.post("$BASE/reglamento/responder") {
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(RespuestaReglamento(acepta, comentario))
        }
        // A 2xx body must still parse as a JSON object, otherwise this throws despite the success
        // status.
        if (r.status.isSuccess()) { r.body<JsonObject>(); return }
        // Un 401 cierra la sesión local, salvo que el error sea de credenciales.
        val code = runCatching { r.body<RespError>().error }.getOrDefault("error")
        if (r.status.value == 401 && code != "credenciales") cerrarLocal()
        // Thrown for every non-2xx status, including a 401 after the local session was closed.
        throw ErrorApi(code, r.status.value)
    }

    /** Envía una calificación; si `c` es null, el cuerpo va vacío. */
    suspend fun calificar(c: NuevaCalificacion?) {
        val r = http.post("$BASE/calificaciones") {
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(c)
        }
        if (r.status.isSuccess()) { r.body<JsonObject>(); return }
        // Un 401 cierra la sesión local, salvo que el error sea de credenciales.
        val code = runCatching { r.body<RespError>().error }.getOrDefault("error")
        if (r.status.value == 401 && code != "credenciales") cerrarLocal()
        throw ErrorApi(code, r.status.value)
    }

    /** Reputación de un colaborador. */
    suspend fun reputacion(id: Int): RespReputacion {
        val resp = http.get("$BASE/colaboradores/$id/reputacion") {
            bearerAuth(token ?: "")
        }
        if (!resp.status.isSuccess()) {
            // If the error body is not RespError JSON, "error" is used instead, so a failed status
            // still ends in ErrorApi rather than a parse exception.
            val error = runCatching { resp.body<RespError>().error }.getOrDefault("error")
            // 401 = sesión caducada → cerrar sesión local (salvo error de credenciales).
            if (resp.status.value == 401 && error != "credenciales") cerrarLocal()
            throw ErrorApi(error, resp.status.value)
        }
        // Decoding happens only after the status check, because with expectSuccess off a non-2xx
        // response would otherwise reach here.
        return resp.body()
    }

    /** Respuesta del colaborador a una calificación. */
    suspend fun responderCalificacion(id: Int, texto: String) {
        val resp = http.post("$BASE/calificaciones/$id/responder") {
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(NuevoMensaje(texto))
        }
        if (!resp.status.isSuccess()) {
            val error = runCatching { resp.body<RespError>().error }.getOrDefault("error")
            // 401 = sesión caducada → cerrar sesión local (salvo error de credenciales).
            if (resp.status.value == 401 && error != "credenciales") cerrarLocal()
            throw ErrorApi(error, resp.status.value)
        }
        // Lo recibimos como JsonObject para consumirlo sin error y descartarlo.
        resp.body<JsonObject>()
    }

    // --- autenticadas ---
    suspend fun mi(): Mi {
        val r = http.request("$BASE/mi") {
            bearerAuth(token ?: "")
            method = HttpMethod.Get
        }
        if (!r.status.isSuccess()) {
            // If the error body can't be read, the code falls back to "error", so an unreadable
            // 401 also closes the local session.
            val code = runCatching { r.body<RespError>().error }.getOrDefault("error")
            // Un 401 que no sea por credenciales cierra la sesión local.
            if (r.status.value == 401 && code != "credenciales") cerrarLocal()
            // Thrown even after the session closes, so callers always get the failed status.
            throw ErrorApi(code, r.status.value)
        }
        return r.body<Mi>()
    }

    suspend fun pendientes(): List<Pendiente> {
        val r = http.request("$BASE/pendientes") {
            bearerAuth(token ?: "")
            method = HttpMethod.Get
        }
        if (!r.status.isSuccess()) {
            // Same error handling as mi(); keep the two in step.
            val code = runCatching { r.body<RespError>().error }.getOrDefault("error")
            // Un 401 que no sea por credenciales cierra la sesión local.
            if (r.status.value == 401 && code != "credenciales") cerrarLocal()
            throw ErrorApi(code, r.status.value)
        }
        return r.body<RespPendientes>().pendientes
    }

    // A failed response becomes an ErrorApi; a 401 signs out locally unless the
    // server reported bad credentials.
    @Throws(ErrorApi::class)
    suspend fun crearPendiente(nuevo: NuevoPendiente) {
        val resp = http.post("$BASE/pendientes") {
            // With no token, an empty bearer value is still sent.
            bearerAuth(token ?: ""); contentType(ContentType.Application.Json); setBody(nuevo)
        }
        if (!resp.status.isSuccess()) {
            // An unreadable error body falls back to "error", so a 401 without one still signs out
            // locally.
            val msg = runCatching { resp.body<RespError>().error }.getOrDefault("error")
            if (resp.status.value == 401 && msg != "credenciales") cerrarLocal()
            throw ErrorApi(msg, resp.status.value)
        }
        resp.body<JsonObject>()
    }

    /**
     * Handles failures like crearPendiente: any non-success status throws ErrorApi, and a 401
     * signs out locally unless the message is "credenciales".
     */
    suspend fun cambiarPendiente(id: Int, estado: String) {
        val resp = http.patch("$BASE/pendientes/$id") {
            bearerAuth(token ?: ""); contentType(ContentType.Application.Json); setBody(CambioPendiente(estado))
        }
        if (!resp.status.isSuccess()) {
            val msg = runCatching { resp.body<RespError>().error }.getOrDefault("error")
            if (resp.status.value == 401 && msg != "credenciales") cerrarLocal()
            throw ErrorApi(msg, resp.status.value)
        }
        resp.body<JsonObject>()
    }


    suspend fun borrarPendiente(id: Int) {
        // With no token the request still goes out, carrying an empty bearer value.
        val resp: HttpResponse = http.delete("$BASE/pendientes/$id") { bearerAuth(token ?: "") }
        if (!resp.status.isSuccess()) {
            // An error body that cannot be read as RespError falls back to the message "error".
            val msg = try { resp.body<RespError>().error } catch (_: Throwable) { "error" }
            // An unauthorized answer clears the local session unless it reports wrong credentials
            if (resp.status == HttpStatusCode.Unauthorized && msg != "credenciales") cerrarLocal()
            throw ErrorApi(msg, resp.status.value)
        }
        // The success body must still parse as a JSON object, or this call throws after the delete
        // was accepted.
        resp.body<JsonObject>()
    }

    suspend fun avisos(): List<Aviso> {
        val resp: HttpResponse = http.get("$BASE/avisos") { bearerAuth(token ?: "") }
        if (!resp.status.isSuccess()) {
            val msg = try { resp.body<RespError>().error } catch (_: Throwable) { "error" }
            // An unauthorized answer clears the local session unless it reports wrong credentials
            if (resp.status == HttpStatusCode.Unauthorized && msg != "credenciales") cerrarLocal()
            throw ErrorApi(msg, resp.status.value)
        }
        return resp.body<RespAvisos>().avisos
    }
    /**
     * A null token still sends an Authorization header with an empty bearer value.
     */
    private fun auth(req: HttpRequestBuilder) { req.bearerAuth(token ?: "") }

    // ---- Insumos ----
    // GET /v1/insumos — lista los insumos
    suspend fun insumos(): RespInsumos {
        val r = http.get("$BASE/insumos") { auth(this) }
        if (!r.status.isSuccess()) {
            // Mensaje de error del servidor, o "error" si no se puede leer
            val msg = runCatching { r.body<RespError>().error }.getOrElse { "error" }
            // Any 401 calls cerrarLocal() before throwing, except when the server's message is
            // "credenciales".
            if (r.status.value == 401 && msg != "credenciales") cerrarLocal()
            throw ErrorApi(msg, r.status.value)
        }
        return r.body()
    }

    // POST /v1/insumos — crea un insumo
    suspend fun crearInsumo(i: NuevoInsumo) {
        val r = http.post("$BASE/insumos") { auth(this); contentType(ContentType.Application.Json); setBody(i) }
        if (!r.status.isSuccess()) {
            // Mensaje de error del servidor, o "error" si no se puede leer
            val msg = runCatching { r.body<RespError>().error }.getOrElse { "error" }
            // Same 401 rule as insumos(), applied before throwing.
            if (r.status.value == 401 && msg != "credenciales") cerrarLocal()
            throw ErrorApi(msg, r.status.value)
        }
        // A successful response must parse as a JSON object, or this call throws.
        r.body<JsonObject>()
    }


    // ---- insumos ----
    suspend fun borrarInsumo(id: Int) {
        val resp = http.delete("$BASE/insumos/$id") {
            bearerAuth(token ?: "")
        }
        if (!resp.status.isSuccess()) {
            // If the error body does not parse as RespError, the code falls back to "error".
            val cod = runCatching { resp.body<RespError>().error }.getOrDefault("error")
            // Sesión vencida/inválida → cerrar local, salvo error de credenciales.
            if (resp.status.value == 401 && cod != "credenciales") cerrarLocal()
            // Always thrown, even after a local session close, so the caller still sees the
            // failure.
            throw ErrorApi(cod, resp.status.value)
        }
        resp.body<JsonObject>()
    }

    suspend fun comprarInsumos(c: List<CompraInsumo>): RespCompraInsumos {
        val resp = http.post("$BASE/insumos/comprar") {
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(PedirCompraInsumos(c))
        }
        if (!resp.status.isSuccess()) {
            val cod = runCatching { resp.body<RespError>().error }.getOrDefault("error")
            // Sesión vencida/inválida → cerrar local, salvo error de credenciales.
            if (resp.status.value == 401 && cod != "credenciales") cerrarLocal()
            throw ErrorApi(cod, resp.status.value)
        }
        return resp.body()
    }


    @Throws(ErrorApi::class)
    suspend fun editarInsumo(id: Int, e: EditarInsumo) {
        val c = http.patch("$BASE/insumos/$id") {
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(e)
        }
        if (!c.status.isSuccess()) {
            // If the error body can't be decoded, the message becomes "error", so a 401 then
            // always clears the local session.
            val m = runCatching { c.body<RespError>().error }.getOrDefault("error")
            // Un 401 por credenciales erróneas no invalida la sesión guardada
            if (c.status.value == 401 && m != "credenciales") cerrarLocal()
            throw ErrorApi(m, c.status.value)
        }
        c.body<JsonObject>()
    }

    @Throws(ErrorApi::class)
    suspend fun registrarCompra(c: PedirCompra): ResumenCompra {
        val r = http.post("$BASE/insumos/compra") {
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(c)
        }
        if (!r.status.isSuccess()) {
            val m = runCatching { r.body<RespError>().error }.getOrDefault("error")
            // Same rule as in editarInsumo: only a 401 not caused by wrong credentials clears the
            // stored session.
            if (r.status.value == 401 && m != "credenciales") cerrarLocal()
            throw ErrorApi(m, r.status.value)
        }
        // Only the compra field of the wrapper is returned.
        return r.body<RespCompra>().compra
    }


    // ── Proveedores ──────────────────────────────────────────────────────

    suspend fun proveedores(): List<Proveedor> {
        val respuesta = http.get("$BASE/proveedores") {
            // With no token set, an empty string is passed rather than skipping the bearer header.
            bearerAuth(token ?: "")
        }
        if (!respuesta.status.isSuccess()) {
            // Si el cuerpo de error no se puede leer, se informa "error".
            val mensaje = runCatching { respuesta.body<RespError>().error }.getOrDefault("error")
            // Un 401 que no sea por credenciales cierra la sesión local.
            if (respuesta.status.value == 401 && mensaje != "credenciales") {
                cerrarLocal()
            }
            // Every non-2xx response ends in this exception, with the server message and HTTP
            // status, even after the local session is closed.
            throw ErrorApi(mensaje, respuesta.status.value)
        }
        return respuesta.body<RespProveedores>().proveedores
    }

    suspend fun crearProveedor(datos: DatosProveedor): Proveedor {
        val respuesta = http.post("$BASE/proveedores") {
            bearerAuth(token ?: "")
            // The JSON content type lets ContentNegotiation serialize datos with the configured
            // Json.
            contentType(ContentType.Application.Json)
            setBody(datos)
        }
        if (!respuesta.status.isSuccess()) {
            // Si el cuerpo de error no se puede leer, se informa "error".
            val mensaje = runCatching { respuesta.body<RespError>().error }.getOrDefault("error")
            // Un 401 que no sea por credenciales cierra la sesión local.
            if (respuesta.status.value == 401 && mensaje != "credenciales") {
                cerrarLocal()
            }
            throw ErrorApi(mensaje, respuesta.status.value)
        }
        return respuesta.body<RespProveedor>().proveedor
    }

    // ----- proveedores -----

    suspend fun editarProveedor(id: Int, p: DatosProveedor): Proveedor {
        val resp = http.patch("$BASE/proveedores/$id") {
            // With no token, an empty bearer value is sent.
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(p)
        }
        if (resp.status.isSuccess()) return resp.body<RespProveedor>().proveedor
        else {
            // If the error body can't be decoded, the message falls back to "error", so ErrorApi
            // always carries text and the 401 check still runs.
            val err = try { resp.body<RespError>().error } catch (_: Throwable) { "error" }
            // un 401 que no sea por credenciales cierra la sesión local
            if (resp.status.value == 401 && err != "credenciales") cerrarLocal()
            throw ErrorApi(err, resp.status.value)
        }
    }

    suspend fun archivarProveedor(id: Int) {
        val resp = http.patch("$BASE/proveedores/$id") {
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            // Archiving uses the same PATCH endpoint as editing, and only the body differs.
            setBody(ArchivarProveedor(false))
        }
        if (!resp.status.isSuccess()) {
            val err = try { resp.body<RespError>().error } catch (_: Throwable) { "error" }
            if (resp.status.value == 401 && err != "credenciales") cerrarLocal()
            throw ErrorApi(err, resp.status.value)
        }
        // The success body is still decoded, so a reply that isn't a RespProveedor throws even
        // after a 2xx status.
        resp.body<RespProveedor>()
    }

    suspend fun subirFotoProveedor(id: Int, bytes: ByteArray, mime: String): String? {
        // Read once into a local because a mutable property can't be smart-cast, and the request
        // then uses a single value.
        val t = token
        val resp = http.request("$BASE/proveedores/$id/foto") {
            method = HttpMethod.Post
            bearerAuth(t ?: "")
            // A malformed mime string makes ContentType.parse throw before anything is sent.
            contentType(ContentType.parse(mime))
            setBody(bytes)
        }
        if (!resp.status.isSuccess()) {
            // An unreadable error body falls back to "error", so ErrorApi is still thrown with the
            // real status.
            val cod = runCatching { resp.body<RespError>().error }.getOrDefault("error")
            // A 401 not caused by bad credentials drops the local session.
            if (resp.status.value == 401 && cod != "credenciales") cerrarLocal()
            throw ErrorApi(cod, resp.status.value)
        }
        return resp.body<RespFoto>().foto
    }

    suspend fun miCatalogo(): RespCatalogo {
        val t = token
        val resp = http.request("$BASE/catalogo") {
            method = HttpMethod.Get
            bearerAuth(t ?: "")
        }
        if (!resp.status.isSuccess()) {
            val cod = runCatching { resp.body<RespError>().error }.getOrDefault("error")
            // A 401 not caused by bad credentials drops the local session.
            if (resp.status.value == 401 && cod != "credenciales") cerrarLocal()
            throw ErrorApi(cod, resp.status.value)
        }
        return resp.body<RespCatalogo>()
    }

    // planes disponibles para este usuario
    suspend fun planes(): RespPlanes {
        val r = http.get("$BASE/planes") { bearerAuth(token ?: "") }
        if (!r.status.isSuccess()) {
            // If the error body can't be parsed as RespError, the code falls back to "error" so
            // ErrorApi still gets a code.
            val cod = runCatching { r.body<RespError>().error }.getOrDefault("error")
            // un 401 que no sea por credenciales invalida la sesión local
            if (r.status.value == 401 && cod != "credenciales") cerrarLocal()
            throw ErrorApi(cod, r.status.value)
        }
        return r.body()
    }

    // activa la prueba del plan indicado y devuelve el usuario actualizado
    suspend fun probarPlan(plan: String): Usuario {
        val r = http.post("$BASE/plan/prueba") {
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(PedirPrueba(plan))
        }
        if (!r.status.isSuccess()) {
            val cod = runCatching { r.body<RespError>().error }.getOrDefault("error")
            // un 401 que no sea por credenciales invalida la sesión local
            if (r.status.value == 401 && cod != "credenciales") cerrarLocal()
            throw ErrorApi(cod, r.status.value)
        }
        // Success replies with a RespMe wrapper; only its usuario is returned.
        return r.body<RespMe>().usuario
    }


    // Versión de la app. No manda token.
    suspend fun versionApp(): VersionApp {
        val resp = http.get("$BASE/app/version")
        if (!resp.status.isSuccess()) {
            // If the error body cannot be read as RespError, the message falls back to "error", so
            // a 401 still closes the local session.
            val msg = try { (resp.call.bodyNullable(
                typeInfo<RespError>()
            ) as RespError).error } catch (_: Throwable) { "error" }
            // Un 401 cierra la sesión local, salvo "credenciales" (contraseña mala).
            if (resp.status.value == 401 && msg != "credenciales") cerrarLocal()
            // The status code travels with the message so callers can tell a 401 from other
            // failures.
            throw ErrorApi(msg, resp.status.value)
        }
        // A null body fails the cast and throws instead of returning null.
        return resp.call.bodyNullable(
            typeInfo<VersionApp>()
        ) as VersionApp
    }

    suspend fun cuenta(): RespCuenta {
        val resp = http.get("$BASE/cuenta") {
            // A null token does not stop the request; it is still sent, with an empty bearer
            // value.
            bearerAuth(token ?: "")
        }
        if (!resp.status.isSuccess()) {
            val msg = try { (resp.call.bodyNullable(
                typeInfo<RespError>()
            ) as RespError).error } catch (_: Throwable) { "error" }
            // Un 401 cierra la sesión local, salvo "credenciales" (contraseña mala).
            if (resp.status.value == 401 && msg != "credenciales") cerrarLocal()
            throw ErrorApi(msg, resp.status.value)
        }
        return resp.call.bodyNullable(
            typeInfo<RespCuenta>()
        ) as RespCuenta
    }


    @Throws(ErrorApi::class)
    suspend fun eliminarCuenta(password: String) {
        val response = http.post("$BASE/cuenta/eliminar") {
            bearerAuth(token ?: "")
            contentType(ContentType.Application.Json)
            setBody(EliminarCuenta(password))
        }
        if (!response.status.isSuccess()) {
            // An unreadable error body yields the code "error", so a 401 with such a body also
            // closes the session.
            val code = runCatching { response.body<RespError>().error }.getOrDefault("error")
            // Un 401 que no sea por contraseña incorrecta invalida la sesión
            if (response.status.value == 401 && code != "credenciales") cerrarLocal()
            throw ErrorApi(code, response.status.value)
        }
        // The body must parse as a JSON object before the session is cleared. If it doesn't, this
        // throws and the session stays open.
        response.body<JsonObject>()
        cerrarLocal()
    }

    suspend fun salir() {
        // Si falla la petición, la sesión se cierra localmente igual
        runCatching {
            http.post("$BASE/auth/logout") { bearerAuth(token ?: "") }
        }
        cerrarLocal()
    }

    /**
     * Without an almacen, only the in-memory token is cleared.
     */
    private fun cerrarLocal() {
        token = null
        almacen?.borrar("token")
        almacen?.borrar("sesion_dev")
    }
}

/**
 * This already ends in the version segment, so paths appended to it should not repeat it.
 */
const val API_BASE = "https://api.salonapp.example/v1"

/** El mismo texto, llamado sobre el error. */
@JvmName("mensajeDeErrorDe")
fun Throwable.mensajeDeError(): String = mensajeDeError(this)

/** Texto que se ve, según el código de error de la API; sin código se trata como falta de conexión. */
fun mensajeDeError(e: Throwable): String = when ((e as? ErrorApi)?.codigo) {
    // The safe cast yields null for any throwable that is not ErrorApi, so parse errors and other
    // failures also show the no-connection text. Codes match exactly, and any code not listed
    // falls to the generic message. Limits quoted in the texts (10 characters, 150 clients, 7–16
    // digits, 120 days, 15 minutes, 7 days) are only wording here and are not checked in this
    // function, so they must be edited by hand if those limits change.
    null -> "Sin conexión. Revisa tu internet e intenta de nuevo."
    "email_registrado" -> "Ese correo ya tiene cuenta. Entra con él o recupera tu contraseña."
    "password_corta" -> "La contraseña debe tener al menos 10 caracteres."
    "falta_aceptar" -> "Para crear tu salón acepta el aviso de privacidad y los términos."
    "credenciales" -> "Correo o contraseña incorrectos."
    "codigo_invalido" -> "El enlace ya se usó o venció. Genera otro en my.salonapp.example."
    "codigo_vencido" -> "El enlace ya se usó o venció. Genera otro en my.salonapp.example."
    "sin_salon" -> "Tu cuenta no tiene salón asignado. Entra en my.salonapp.example o pide acceso a la dueña."
    "sin_sesion" -> "Tu sesión terminó. Vuelve a entrar."
    "empalme" -> "Se empalma con otra cita de ese colaborador."
    "fecha_invalida" -> "Elige una fecha y hora."
    "admin_solo_web" -> "La cuenta de administración solo entra desde my.salonapp.example."
    "sin_espacio" -> "Las fotos se guardan en la nube desde el plan Profesional. Míralo en Planes."
    "telefono_invalido" -> "Revisa el teléfono: de 7 a 16 dígitos."
    "sin_permiso" -> "Tu rol no puede hacer esto."
    "tipo_invalido" -> "Ese tipo no se puede registrar desde tu rol."
    "monto_invalido" -> "Escribe un monto mayor a cero."
    "cantidad_invalida" -> "Escribe una cantidad mayor a cero."
    "sesion_invalida" -> "Tu sesión terminó. Vuelve a entrar."
    "colaborador_no_existe" -> "Elige a una persona del equipo."
    "falta_detalle" -> "Escribe qué pasó."
    "imagen_grande" -> "La imagen es demasiado pesada."
    "formato_no_valido" -> "No se pudo leer la imagen. Usa JPG o PNG."
    "imagen_invalida" -> "No se pudo leer la imagen. Usa JPG o PNG."
    "imagen_vacia" -> "No se pudo leer la imagen. Usa JPG o PNG."
    "periodo_pagado" -> "Ese cobro es de una quincena ya pagada: se corrige con un ajuste en la siguiente."
    "limite_clientas" -> "Llegaste a 150 clientas, el máximo del plan Gratis. Con el plan Profesional no hay límite; ninguna se borra."
    "limite_fotos" -> "Llegaste al máximo de fotos de clientas del plan Gratis."
    "falta_categoria" -> "Elige una categoría."
    "limite_personas" -> "Tu plan ya no tiene lugar para otra persona que atienda. Míralo en Planes."
    "es_para_ti" -> "No te puedes preguntar a ti misma/o."
    "ya_es_del_equipo" -> "Esa persona ya está en tu equipo."
    "periodo_muy_largo" -> "El periodo no puede pasar de 120 días."
    "fechas_invertidas" -> "La fecha final no puede ser antes de la inicial."
    "demasiados_intentos" -> "Demasiados intentos. Espera 15 minutos."
    "ya_comprado" -> "Eso ya se compró: quedó en tus gastos."
    "mis_gastos_pronto" -> "Mis gastos estará listo muy pronto."
    "falta_comentario" -> "Cuéntanos por qué no lo aceptas."
    "solo_la_persona_del_acuerdo" -> "Solo la persona del acuerdo lo puede aceptar."
    "fuera_de_tiempo" -> "Solo se califica dentro de los 7 días de la visita."
    "ya_calificada" -> "Esa visita ya tiene calificación."
    "la_otra_parte_confirma" -> "Esto lo confirma la otra parte."
    "superadmin_no_se_elimina" -> "La cuenta de administración de la plataforma no se elimina desde la app."
    "cursos_pronto" -> "Estamos conectando tus cursos. Muy pronto los ves aquí."
    "sin_cupo_privadas" -> "Ya usaste todas tus licencias de clientas privadas."
    "clienta_privada" -> "Es una clienta privada de otra persona."
    "ya_tienes_ese_plan" -> "Ya tienes ese plan o uno mayor."
    "prueba_usada" -> "Este salón ya usó su prueba gratis."
    "requiere_plan" -> "Esto viene en un plan de pago. Míralo en Planes."
    "fuera_de_reglamento" -> "El reglamento que aceptaste pide más anticipación para esta solicitud."
    "limite_espacio" -> "Ya usaste todo el espacio para fotos de tu plan."
    "email_invalido" -> "Ese correo no es válido."
    "ya_aceptado" -> "Ya aceptaste esta versión del reglamento."
    "descuento_sin_reglamento" -> "Los descuentos salen del reglamento que la persona aceptó; a mano solo bonos."
    "proveedor_archivado" -> "Ese proveedor está archivado: elige otro o déjalo sin proveedor."
    "ya_solicitada" -> "Ya hay una cancelación pedida para ese cobro."
    "cadencia_invalida" -> "Elige cada cuándo se repite."
    "academy_sin_conexion" -> "La Academy no respondió. Intenta en un momento."
    "academy_cuenta_ocupada" -> "Tu correo ya tiene otra cuenta en la Academy. Escríbenos y lo arreglamos."
    "falta_campo" -> "Falta un dato obligatorio."
    else -> "Algo salió mal. Intenta de nuevo."
}
