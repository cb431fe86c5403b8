/*
 * Helper functions that build the action results, titles and callbacks an action returns.
 * Extension functions wrap a value as a suggestion result or as a save-to-file result, choosing
 * the saver from the value's type. basicCopyResult and platformActionResult assemble ActionResult
 * objects whose labels come from AppInfo.currLanguageBundle at the time of the call.
 * platformActionResult picks the callback list that matches Platforms.currPlatform. The String
 * title properties and singleCallback supply the title lists and one-entry callback lists these
 * builders pass to ActionResult.
 */
package top.myrest.myflow.action

import androidx.compose.runtime.Composable
import java.awt.Image
import java.io.File
import top.myrest.myflow.AppInfo
import top.myrest.myflow.enumeration.ActionMethod
import top.myrest.myflow.enumeration.ActionTitleType
import top.myrest.myflow.enumeration.ActionWindowBehavior
import top.myrest.myflow.util.Platforms
import top.myrest.myflow.util.isNotEmpty

/**
 * The string is both the value and the suggestion text, so "abc" gives a result holding "abc" with
 * suggestion "abc".
 */
fun String.asSuggestionResult(): ActionKeywordSuggestionResult<String> {
    return this.asSuggestionResult(this)
}

fun <T> T.asSuggestionResult(suggestion: String): ActionKeywordSuggestionResult<T> {
    return ActionKeywordSuggestionResult(this, suggestion)
}

/**
 * Strings are saved with saveStringToFile; the Image overload below uses saveImageToFile instead.
 */
fun String.asSaveFileResult(): ActionKeywordSaveAsFileResult<String> {
    return this.asSaveFileResult(::saveStringToFile)
}

fun Image.asSaveFileResult(): ActionKeywordSaveAsFileResult<Image> {
    return this.asSaveFileResult(::saveImageToFile)
}

fun <T> T.asSaveFileResult(saveToFile: (T, File) -> Unit): ActionKeywordSaveAsFileResult<T> {
    return ActionKeywordSaveAsFileResult(this, saveToFile)
}

fun basicCopyResult(
    actionId: String,
    logo: Any? = null,
    score: Int = ACTION_DEFAULT_SCORE,
    result: Any? = null,
): ActionResult {
    // The single plain title is result.toString(), so a null result shows the text "null".
    val title = listOf<ActionResultTitle>(result.toString().plain)
    return ActionResult(
        actionId = actionId,
        score = score,
        logo = logo,
        title = title,
        subtitle = AppInfo.currLanguageBundle.shared.copyResult,
        result = result,
        callbacks = singleCallback(
            label = AppInfo.currLanguageBundle.shared.copy,
            result = result,
            title = title,
            actionMethod = ActionMethod.COPY_RESULT
        )
    )
}

fun platformActionResult(
    actionId: String,
    logo: Any? = null,
    title: List<ActionResultTitle> = emptyList(),
    subtitle: String = "",
    content: (@Composable (Boolean) -> Unit)? = null,
    contentHeight: Int? = null,
    score: Int = ACTION_DEFAULT_SCORE,
    winCallbacks: List<ActionResultCallback>? = null,
    macCallbacks: List<ActionResultCallback>? = null,
    linuxCallbacks: List<ActionResultCallback>? = null
): ActionResult? {
    val currPlatform = Platforms.currPlatform
    var callbacks: List<ActionResultCallback>? = null
    // The three checks run in order (Windows, macOS, Linux), and a later match replaces an earlier
    // one, so callbacks ends up as the last matching platform's list whose isNotEmpty check
    // passes.
    if (currPlatform.isWin() && winCallbacks.isNotEmpty()) {
        callbacks = winCallbacks
    }
    if (currPlatform.isMac() && macCallbacks.isNotEmpty()) {
        callbacks = macCallbacks
    }
    if (currPlatform.isLinux() && linuxCallbacks.isNotEmpty()) {
        callbacks = linuxCallbacks
    }
    // Returns null when the current platform has no callbacks and there is no custom content, so
    // callers get nothing to show.
    if (callbacks == null && content == null) {
        return null
    }
    return ActionResult(
        actionId = actionId,
        score = score,
        logo = logo,
        title = title,
        subtitle = subtitle,
        callbacks = callbacks?.map { it.copy(label = AppInfo.currLanguageBundle.shared.execute) } ?: emptyList(),
        content = content,
        contentHeight = contentHeight
    )
}

fun platformActionResults(
    actionId: String,
    logo: Any? = null,
    title: List<ActionResultTitle> = emptyList(),
    subtitle: String = "",
    content: (@Composable (Boolean) -> Unit)? = null,
    contentHeight: Int? = null,
    score: Int = ACTION_DEFAULT_SCORE,
    winCallbacks: List<ActionResultCallback>? = null,
    macCallbacks: List<ActionResultCallback>? = null,
    linuxCallbacks: List<ActionResultCallback>? = null
): List<ActionResult> {
    // Yields an empty list when platformActionResult returns null, otherwise a list of one result.
    return listOfNotNull(
        platformActionResult(
            actionId,
            logo,
            title,
            subtitle,
            content,
            contentHeight,
            score,
            winCallbacks,
            macCallbacks,
            linuxCallbacks
        )
    )
}

fun customContentResult(
    actionId: String,
    score: Int = ACTION_DEFAULT_SCORE,
    result: Any? = null,
    callbacks: List<ActionResultCallback> = emptyList(),
    content: @Composable (Boolean) -> Unit,
    contentHeight: Int? = null,
    executedCallback: ((Any?) -> Unit)? = null
): ActionResult {
    // No logo, title or subtitle is set, so what the user sees comes from the required content
    // composable.
    return ActionResult(
        actionId = actionId,
        score = score,
        result = result,
        callbacks = callbacks,
        content = content,
        contentHeight = contentHeight,
        executedCallback = executedCallback
    )
}

val String.highlight: ActionResultTitle
    get() = ActionResultTitle(this, ActionTitleType.HIGHLIGHT_TITLE)

/**
 * Built once, on first access, by createSeparateByBundledLanguageTitle and shared after that.
 */
@Suppress("CanBeParameter", "MemberVisibilityCanBePrivate")
val separateByBundledLanguage: ActionResultTitle by lazy { createSeparateByBundledLanguageTitle() }

val String.plain: ActionResultTitle
    get() = ActionResultTitle(this, ActionTitleType.PLAIN_TITLE)

val String.subtitle: ActionResultTitle
    get() = ActionResultTitle(this, ActionTitleType.SUBTITLE)

/**
 * Returns a one-entry list. By default the window is hidden if possible and a notification is
 * shown.
 */
fun singleCallback(
    label: String = "",
    result: Any? = null,
    title: List<ActionResultTitle> = emptyList(),
    actionMethod: ActionMethod? = null,
    actionWindowBehavior: ActionWindowBehavior = ActionWindowBehavior.HIDE_IF_POSSIBLE,
    showNotify: Boolean = true,
    actionCallback: ((Any?) -> Unit)? = null
): List<ActionResultCallback> {
    return listOf(
        ActionResultCallback(
            label = label,
            result = result,
            title = title,
            actionMethod = actionMethod,
            actionCallback = actionCallback,
            actionWindowBehavior = actionWindowBehavior,
            showNotify = showNotify
        )
    )
}

/**
 * Default ranking score; ActionResult.getScore clamps every score to the range 0 to 100.
 */
const val ACTION_DEFAULT_SCORE = 60
