/*
 * A title piece is a string tagged with a display type; toString gives the bare text, so joined
 * pieces read as plain text. The top-level functions wrap the plain, highlight, subtitle and
 * separateByBundledLanguage factories as ordinary and extension functions.
 */
package top.myrest.myflow.action

import top.myrest.myflow.AppInfo
import top.myrest.myflow.enumeration.ActionTitleType

/**
 * One styled piece of a result title.
 */
class ActionResultTitle(
    val value: String,
    val type: ActionTitleType,
) {
    override fun toString(): String {
        return value
    }
}

/**
 * The word separator of the current language (a space, or nothing for languages written without
 * spaces), as a plain title piece.
 */
fun createSeparateByBundledLanguageTitle(): ActionResultTitle {
    // Reads the current bundle on every call, so it follows a language change.
    return ActionResultTitle(AppInfo.currLanguageBundle.wordSep, ActionTitleType.PLAIN_TITLE)
}

// Function forms of the title factories in ActionKeywords.kt, as callers name them.

fun getPlain(value: String): ActionResultTitle = value.plain

fun getHighlight(value: String): ActionResultTitle = value.highlight

fun getSeparateByBundledLanguage(): ActionResultTitle = separateByBundledLanguage

/**
 * Without JvmName this extension would compile to the same static getPlain(String) as the
 * top-level function above, which clashes; the other two use distinct names the same way.
 */
@JvmName("plainOf")
fun String.getPlain(): ActionResultTitle = plain

@JvmName("highlightOf")
fun String.getHighlight(): ActionResultTitle = highlight

@JvmName("subtitleOf")
fun String.getSubtitle(): ActionResultTitle = subtitle
