package com.galtetra.app

import kotlinx.serialization.Serializable

/**
 * Only url is required; absent subtitulos or poster decode as null.
 */
@Serializable
data class VideoLeccion(
    val url: String,                  // URL del vídeo
    val subtitulos: String? = null,   // URL de subtítulos (null = sin subs)
    val poster: String? = null        // miniatura URL
)
