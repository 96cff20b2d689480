package com.galtetra.app

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class Api(private val http: HttpClient) {
    private var token: String? = null
    fun setToken(t: String?) { token = t }

    private companion object {
        private const val base = "https://api.salon.example/v1"
    }

    suspend fun login(usuario: String, password: String): Pair<String, Colaborador> {
        val r = http.post("$base/sesion") { contentType(ContentType.Application.Json); setBody(LoginBody(usuario, password, null)) }
        // Unlike the photo calls, a failure body that isn't a RespError throws from body() rather
        // than as ErrorApi.
        if (!r.status.isSuccess()) throw ErrorApi(r.body<RespError>().error, r.status.value)
        return r.body<RespLogin>().let { it.token to it.colaborador }
    }

    suspend fun loginQr(qr: String): Pair<String, Colaborador> {
        // QR login sends only the code, with user and password as null.
        val r = http.post("$base/sesion/qr") { contentType(ContentType.Application.Json); setBody(LoginBody(null, null, qr)) }
        if (!r.status.isSuccess()) throw ErrorApi(r.body<RespError>().error, r.status.value)
        return r.body<RespLogin>().let { it.token to it.colaborador }
    }

    // Un 401 que no sea de credenciales invalida la sesión local antes de lanzar el error.
    suspend fun subirFoto(idUsuario: Int, bytes: ByteArray, mime: String): String {
        val r = http.post("$base/colaboradores/$idUsuario/foto") { bearerAuth(token ?: ""); contentType(ContentType.parse(mime)); setBody(bytes) }
        // If the error body can't be read as RespError, the code "error" is used, so the 401 check
        // and ErrorApi still run.
        if (!r.status.isSuccess()) { val err = runCatching { r.body<RespError>().error }.getOrDefault("error"); if (r.status.value == 401 && err != "credenciales") cerrarLocal(); throw ErrorApi(err, r.status.value) }
        return r.body<RespFoto>().foto
    }

    suspend fun quitarFoto(idUsuario: Int) {
        val r = http.delete("$base/colaboradores/$idUsuario/foto") { bearerAuth(token ?: "") }
        // Even on success the body must decode as RespFoto, or the call throws.
        if (r.status.isSuccess()) r.body<RespFoto>() else { val err = runCatching { r.body<RespError>().error }.getOrDefault("error"); if (r.status.value == 401 && err != "credenciales") cerrarLocal(); throw ErrorApi(err, r.status.value) }
    }

}
