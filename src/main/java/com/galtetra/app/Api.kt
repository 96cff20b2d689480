package com.galtetra.app

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

private const val BASE = "https://api.salon.example/v1"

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

}
