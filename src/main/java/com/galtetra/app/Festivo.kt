/*
 * Plain name and type pair that, unlike the other records, is not serializable.
 */
package com.galtetra.app

data class Festivo(val nombre: String, val tipo: String)
