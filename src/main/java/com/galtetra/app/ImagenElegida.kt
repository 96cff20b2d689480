package com.galtetra.app

/** Resultado de elegir una imagen (bytes + mime type). */
class ImagenElegida(val bytes: ByteArray, val mime: String)
