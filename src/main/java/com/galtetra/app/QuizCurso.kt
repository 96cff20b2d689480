/*
 * Serializable quiz record whose mejor field may be absent from input and then defaults to null.
 */
package com.galtetra.app

import kotlinx.serialization.Serializable

@Serializable
data class QuizCurso(
    val id: Int,
    val titulo: String,
    val mejor: Int? = null
)
