package com.galtetra.app

import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * Arranca una vez por JVM el servidor de prueba (stubs/servidor.py) en un puerto libre y apunta la
 * API a él con la propiedad bravas.api; [reiniciar] lo devuelve a sus datos sembrados.
 */
object Servidor {
    private val http = HttpClient.newHttpClient()

    val base: String by lazy {
        System.getProperty("bravas.api") ?: run {
            val puerto = ServerSocket(0).use { it.localPort }
            val p = ProcessBuilder("python3", "stubs/servidor.py", puerto.toString()).directory(File(".")).redirectErrorStream(true).start()
            Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
            val lector = p.inputStream.bufferedReader()
            val linea = lector.readLine()
            check(linea?.contains("listening") == true) { "el servidor de prueba no arrancó: $linea" }
            // Lo que imprima después (errores) va a target/servidor.log, sin llenar la tubería.
            Thread { File("target/servidor.log").printWriter().use { w -> lector.forEachLine { w.println(it); w.flush() } } }.apply { isDaemon = true }.start()
            "http://127.0.0.1:$puerto/v1".also { System.setProperty("bravas.api", it) }
        }
    }

    /** Llamada directa al servidor (lo que haría otra persona u otra pantalla). */
    fun llamar(metodo: String, ruta: String, cuerpo: String? = null, token: String? = null): String {
        val r = HttpRequest.newBuilder(URI("$base$ruta")).method(metodo, cuerpo?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
            .header("Content-Type", "application/json").apply { token?.let { header("Authorization", "Bearer $it") } }.build()
        return http.send(r, HttpResponse.BodyHandlers.ofString()).body()
    }

    /** El token de una cuenta, como si entrara desde otro teléfono. */
    fun token(email: String, password: String) =
        Regex("\"token\":\\s*\"([^\"]+)\"").find(llamar("POST", "/auth/login", """{"email":"$email","password":"$password"}"""))!!.groupValues[1]

    fun reiniciar() { llamar("POST", "/_reiniciar") }
}
