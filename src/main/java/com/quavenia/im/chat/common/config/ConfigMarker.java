/*
 * Declares an empty final class with no fields or methods.
 */
package com.quavenia.im.chat.common.config;

public final class ConfigMarker {
}
