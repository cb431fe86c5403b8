/*
 * String helpers for flags and numbers, small text edits, and turning paths or file URIs into
 * files.
 */
package top.myrest.myflow.util

import cn.hutool.core.util.BooleanUtil
import cn.hutool.core.util.NumberUtil
import java.io.File
import java.net.URI

/**
 * "true", "yes", "y", "t", "ok", "1", "on" and the like are true, case ignored.
 */
fun String.asBool(): Boolean = BooleanUtil.toBoolean(this)

/**
 * Whether the whole string is an integer that fits an Int.
 */
fun String.isNumber(): Boolean = NumberUtil.isInteger(this)

fun String.addPrefixIfNot(prefix: String, ignoreCase: Boolean = false): String {
    // Example: "ttp" with prefix "h" gives "http"; a string that already starts with the prefix is
    // returned unchanged.
    return if (startsWith(prefix, ignoreCase)) this else prefix + this
}

fun String.append(suffix: String): String = this + suffix

fun String.toFile(): File = File(this)

/**
 * A "file:" URI string to its file.
 */
fun String.uriToFile(): File = File(URI(this))

/**
 * The text without its trailing dot, and whether there was one.
 */
fun removeEndDot(text: String): Pair<String, Boolean> {
    // Only one dot is removed: "a.." gives ("a.", true).
    return if (text.endsWith('.')) text.dropLast(1) to true else text to false
}

/**
 * The text on one line: every run of blanks and line breaks becomes one space, ends trimmed.
 */
fun compact(text: String): String {
    // Example: "  a\n\tb  " becomes "a b".
    return text.trim().replace(Regex("\\s+"), " ")
}

/**
 * All 64 bits as 16 lower-case hex digits.
 */
fun Long.toHex(): String = "%016x".format(this)
