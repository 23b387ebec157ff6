package com.zenledor.obfuscated.text;

public abstract class StringBuilderHelper {

    // Appends the integer and the character, then returns the builder's contents
    public static String appendIntegerAndChar(StringBuilder stringBuilder,
                                              Integer integer,
                                              char character) {
        // Mutates the caller's builder, and a null Integer appends "null" rather than throwing.
        return stringBuilder
            .append(integer)
            .append(character)
            .toString();
    }
}
