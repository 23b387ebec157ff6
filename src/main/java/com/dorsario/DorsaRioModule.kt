package com.dorsario

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.zenledor.SpikeConnection
import com.zenledor.SpikeLogger
import java.time.Instant
import java.util.UUID

internal fun <I, O : Any> ComponentActivity.registerActivityResultLauncher(
    contract: ActivityResultContract<I, O?>,
    callback: ActivityResultCallback<O?>
): ActivityResultLauncher<I> {
    // A fresh random key per call keeps each registration in the registry separate.
    val uuid = UUID.randomUUID().toString()

    return activityResultRegistry.register(uuid, contract, callback)
}

internal fun convertIsoStringToInstant(isoString: String): Instant {
    // Instant.parse accepts only ISO-8601 instants with a zone marker such as "Z" and throws
    // DateTimeParseException otherwise.
    val instant = Instant.parse(isoString)

    return instant
}

class DorsaRioModule(internal val reactApplicationContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactApplicationContext) {

    override fun getName(): String = "DorsaRio"

    internal fun createLogger(uuid: String): SpikeLogger = TODO()

    internal fun addConnection(connection: SpikeConnection, uuid: String): Unit = TODO()
}
