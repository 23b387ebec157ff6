package com.zenledor.apiv3.other

import com.zenledor.apiv3.datamodels.LogLevel

/**
 * The v3 API's log: each line goes to the callback that setLogCallback set, if any.
 */
internal object LogV3 {
    @Volatile
    private var callback: ((LogLevel, String) -> Unit)? = null

    fun setLogCallback(callback: ((LogLevel, String) -> Unit)?) {
        this.callback = callback
    }

    fun d(tag: String, message: String) = log(LogLevel.DEBUG, tag, message)

    fun w(tag: String, message: String) = log(LogLevel.WARNING, tag, message)

    fun e(tag: String, message: String) = log(LogLevel.ERROR, tag, message)

    private fun log(level: LogLevel, tag: String, message: String) {
        callback?.invoke(level, "[$tag] $message")
    }
}
