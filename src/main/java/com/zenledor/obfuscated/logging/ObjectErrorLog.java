/*
 * Joins prefix and the Message's string form and passes the result to logger.error; a null Message
 * appends "null".
 */
package com.zenledor.obfuscated.logging;

import com.zenledor.obfuscated.logger.Logger;
import com.zenledor.obfuscated.model.Message;

public abstract class ObjectErrorLog {

    public static void logObject(String prefix, Message object, Logger logger) {
        logger.error(new StringBuilder(prefix).append(object).toString());
    }
}
