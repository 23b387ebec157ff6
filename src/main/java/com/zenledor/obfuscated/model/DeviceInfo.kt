/*
 * Gives the device's Android release string, empty when Build reports null.
 */
package com.zenledor.obfuscated.model

import android.os.Build

internal object DeviceInfo {
    fun osVersion(): String = Build.VERSION.RELEASE ?: ""
}
