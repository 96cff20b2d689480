package com.galtetra.app

/** Pide al usuario que elija una imagen. */
interface SelectorImagen {
    /**
     * A suspend call whose result may be null, which every caller must handle.
     */
    suspend fun elegir(): ImagenElegida?
}
