/*
 * Joins prefix and the list's string form, then passes that to logger.info; a null prefix throws.
 */
package com.zenledor.obfuscated.logging;

import com.zenledor.obfuscated.logger.Logger;
import java.util.List;

public abstract class ListLog {

    public static void logList(String prefix, List list, Logger logger) {
        logger.info(new StringBuilder(prefix).append(list).toString());
    }
}
