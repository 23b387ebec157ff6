/*
 * Sealed base type, covariant in T: Message<Sub> works as Message<Super>.
 */
package com.zenledor.obfuscated.model

sealed class Message<out T>
