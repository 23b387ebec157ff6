/*
 * Wraps an encrypted SharedPreferences file named secret_settings, with keys encrypted by
 * AES-256-SIV and values by AES-256-GCM under a Keystore-backed master key, and offers write and
 * remove helpers.
 */
package com.zenledor.obfuscated.util

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class SecureStorage(context: Context) {
    val preferences: SharedPreferences =
        EncryptedSharedPreferences.create(
            context,
            "secret_settings",
            MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )

    internal fun saveString(
        key: String,
        value: String?,
    ) {
        with(preferences.edit()) {
            putString(key, value)
            // apply updates memory at once and writes to disk in the background; a null value
            // removes the key.
            apply()
        }
    }

    internal fun removeString(key: String) {
        with(preferences.edit()) {
            remove(key)
            apply()
        }
    }
}
