/*
 * Builds the same prefix-plus-Message string as the error variant, but hands it to logger.info
 * instead.
 */
package com.zenledor.obfuscated.logging;

import com.zenledor.obfuscated.logger.Logger;
import com.zenledor.obfuscated.model.Message;

public abstract class ObjectInfoLog {

    public static void logObject(String prefix, Message object, Logger logger) {
        logger.info(new StringBuilder(prefix).append(object).toString());
    }
}
