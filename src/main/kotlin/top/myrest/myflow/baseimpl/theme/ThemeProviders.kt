/*
 * Builds a Material Colors palette from a JSON theme object, given either as text or as a UTF-8
 * file read by readThemeByJsonFile. Each color key holds a hex string, and the isLight value sets
 * whether the palette is light.
 */
package top.myrest.myflow.baseimpl.theme

import androidx.compose.material.Colors
import androidx.compose.ui.graphics.Color
import cn.hutool.core.io.FileUtil
import java.io.File
import top.myrest.myflow.util.Jackson
import top.myrest.myflow.util.asBool

fun readThemeByJsonFile(file: File): Colors {
    val content = FileUtil.readUtf8String(file)
    return readTheme(content)
}

fun readTheme(content: String): Colors {
    // The whole document is read as an untyped map, so each key is looked up by name and cast
    // separately.
    val json = Jackson.jsonMapper.readValue(content, Map::class.java)
    val isLight = json["isLight"]
    // The hex is read as an ARGB long, so "FF000000" is opaque black. A missing key gives
    // Color(0L), which is fully transparent; a non-string value throws ClassCastException, and bad
    // hex throws NumberFormatException.
    val primary = Color((json["primary"] as String?)?.toLong(16) ?: 0L)
    val primaryVariant = Color((json["primaryVariant"] as String?)?.toLong(16) ?: 0L)
    val secondary = Color((json["secondary"] as String?)?.toLong(16) ?: 0L)
    val secondaryVariant = Color((json["secondaryVariant"] as String?)?.toLong(16) ?: 0L)
    val background = Color((json["background"] as String?)?.toLong(16) ?: 0L)
    val surface = Color((json["surface"] as String?)?.toLong(16) ?: 0L)
    val error = Color((json["error"] as String?)?.toLong(16) ?: 0L)
    val onPrimary = Color((json["onPrimary"] as String?)?.toLong(16) ?: 0L)
    val onSecondary = Color((json["onSecondary"] as String?)?.toLong(16) ?: 0L)
    val onBackground = Color((json["onBackground"] as String?)?.toLong(16) ?: 0L)
    val onSurface = Color((json["onSurface"] as String?)?.toLong(16) ?: 0L)
    val onError = Color((json["onError"] as String?)?.toLong(16) ?: 0L)
    // The arguments are positional and follow the Colors constructor order, ending with isLight.
    return Colors(
        primary,
        primaryVariant,
        secondary,
        secondaryVariant,
        background,
        surface,
        error,
        onPrimary,
        onSecondary,
        onBackground,
        onSurface,
        onError,
        toBool(isLight)
    )
}

/**
 * Null means dark and a Boolean is used as is, while any other value, such as the string "true",
 * goes through asBool.
 */
private fun toBool(isLight: Any?): Boolean {
    if (isLight == null) {
        return false
    }
    if (isLight is Boolean) {
        return isLight
    }
    return isLight.toString().asBool()
}
