package com.galtetra.app

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class Api(private val http: HttpClient) {

    private companion object {
        const val BASE = "https://api.salonapp.example/v1"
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

}
