@file:JvmName("VozKt")

package com.galtetra.app

/**
 * La voz del producto según el giro del salón. Todas las etiquetas que cambian
 * con el giro salen de acá, en género, número y artículo
 * ("la clienta" / "el cliente").
 *
 * Clienta/cliente se eligen por el GIRO (barbería vs. el resto): en barbería
 * las etiquetas van en masculino, en cualquier otro giro en femenino.
 */
class Voz(val barberia: Boolean) {

    // — número singular
    val cli get()      = if (barberia) "cliente" else "clienta"
    /**
     * Each ...M variant is the same label capitalized, for the start of a sentence or title.
     */
    val cliM get()     = if (barberia) "Cliente" else "Clienta"
    val laCli get()    = if (barberia) "el cliente" else "la clienta"
    val laCliM get()   = if (barberia) "El cliente" else "La clienta"
    val sinCli get()   = if (barberia) "Sin cliente" else "Sin clienta"
    val nueva get()    = if (barberia) "Nuevo cliente" else "Nueva clienta"
    val privada get()  = if (barberia) "Cliente privado" else "Clienta privada"
    val anonima get()  = if (barberia) "Cliente anónimo" else "Clienta anónima"
    val llego get()    = if (barberia) "El cliente llegó" else "La clienta llegó"

    // — número plural
    val clis get()     = if (barberia) "clientes" else "clientas"
    val clisM get()    = if (barberia) "Clientes" else "Clientas"
    val lasClis get()  = if (barberia) "los clientes" else "las clientas"
    val lasClisM get() = if (barberia) "Los clientes" else "Las clientas"
    /**
     * Bare adjectives that agree in gender with the plural label, as in "clientes activos".
     */
    val activas get()  = if (barberia) "activos" else "activas"
    val privadas get() = if (barberia) "privados" else "privadas"

    /**
     * PRIVADA_API stays feminine for every giro, so in a barbería it differs from privada.
     */
    companion object {
        /** Voz por defecto, la de un salón que no es barbería. */
        val general = Voz(barberia = false)

        /** La etiqueta fija de clienta privada. */
        const val PRIVADA_API = "Clienta privada"
    }
}

/** La voz del usuario según el giro de su salón. */
val Usuario.voz: Voz
    get() = Voz(barberia = salon?.giro == "barberia")

/** La voz de la sesión; general si no hay usuario. */
val EstadoApp.voz: Voz
    get() = usuario?.voz ?: Voz.general
