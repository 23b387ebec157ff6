/*
 * A final class with no members, so it holds no state.
 */
package com.zenledor.obfuscated.text;

public final class EmptyMarker {
}
