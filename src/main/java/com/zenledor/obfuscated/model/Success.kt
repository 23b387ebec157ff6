/*
 * Result case of Message, carrying a payload of type T.
 */
package com.zenledor.obfuscated.model

data class Success<T>(val data: T) : Message<T>()
