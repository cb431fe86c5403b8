/*
 * Shared helpers: a one-year duration in milliseconds and compact number formatting with K, M and
 * T suffixes.
 */
package top.myrest.myflow.util

import java.time.Duration

val defaultAliveTime: Long = Duration.ofDays(365).toMillis()

fun Int.toReadable(): String {
    // Negative values also take this branch and come back unchanged.
    if (this < 1_000) {
        return "$this"
    }

    if (this < 100_000) {
        // One decimal is kept by truncation, e.g. 12345 gives "12.3K" and 12000 gives "12.0",
        // trimmed to "12K".
        return "${this / 1_000}.${this % 1_000 / 100}".trimEnd('0').trimEnd('.') + "K"
    }

    if (this < 1_000_000) {
        return "${this / 1_000}K"
    }

    if (this < 100_000_000) {
        return "${this / 1_000_000}.${this % 1_000_000 / 100_000}".trimEnd('0').trimEnd('.') + "M"
    }

    if (this < 1_000_000_000) {
        return "${this / 1_000_000}M"
    }

    return "${this / 1_000_000_000}T"
}
