/*
 * Error case of Message, carrying the exception behind the failure.
 */
package com.zenledor.obfuscated.model

data class Failure(val error: Exception) : Message<Nothing>()
