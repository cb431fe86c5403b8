package top.myrest.myflow.actionwindow

import androidx.compose.ui.text.input.TextFieldValue
import java.util.concurrent.ConcurrentHashMap
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionPlaceholderUpdater
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.action.Actions
import top.myrest.myflow.component.ActionFuncPageResult
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.ActionWindowState
import top.myrest.myflow.component.Composes
import top.myrest.myflow.util.AtomicReferenceDelegate

internal const val actionHeight = 60

internal const val tabHeight = 30
internal const val resultViewerMaxHeight = 540

/**
 * Each assignment toggles the result viewer, restores placeholder counts and refreshes the
 * placeholder. Callbacks still null are skipped.
 */
internal var actionKeywordPin: ActionKeywordPin by AtomicReferenceDelegate(
    Composes.mainPin,
    { pin ->
        toggleResultViewerDisplay?.invoke(pin)
        ActionPlaceholderUpdater.restoreCounts()
        updatePlaceholder?.invoke()
    }
)

internal val resultListCache = ConcurrentHashMap<String, List<ActionResult>>()
internal val funcPageCache = ConcurrentHashMap<String, ActionFuncPageResult>()
internal val separateWindowCache = ConcurrentHashMap<String, SeparateWindow>()
internal val actionTextCache = ConcurrentHashMap<String, TextFieldValue>()
/**
 * Seeded with the pin current at initialisation; later reassignments of actionKeywordPin are not
 * added here.
 */
internal val keywordPins = mutableListOf(actionKeywordPin)
internal var getKeyword: (() -> TextFieldValue)? = null
internal var setKeyword: ((TextFieldValue) -> Unit)? = null
internal var updateList: ((pin: ActionKeywordPin, list: List<ActionResult>) -> Unit)? = null
internal var pinKeyword: ((ActionKeywordPin) -> Unit)? = null
internal var state: ActionWindowState? = null
internal var actionTextFieldHeight by AtomicReferenceDelegate(actionHeight)
internal var updatePlaceholder: (() -> Unit)? = null
private var toggleResultViewerDisplay: ((ActionKeywordPin) -> Unit)? = null

/**
 * Insertion order is preserved, unlike the concurrent caches above.
 */
internal val pinActionResults = LinkedHashMap<String, ActionResult>()

internal fun getInitHeight(): Int {
    // For example, 30 for tabs, plus the text field height (60 unless changed), plus the window's
    // configured initial height.
    return tabHeight + actionTextFieldHeight + AppInfo.actionWindow.initHeight
}

internal fun hasResult(pin: ActionKeywordPin): Boolean {
    // A pin has a result when it has a non-empty result list or a function page.
    return resultListCache[pin.pinId]?.isNotEmpty() == true || funcPageCache[pin.pinId] != null
}

internal val isHasFocus: Boolean
    get() = AppInfo.actionWindow.hasFocused() || separateWindowCache.values.any { it.focused.get() }

/**
 * Clears every per-pin store, so the pin must not be reused afterwards without rebuilding its
 * state.
 */
internal fun removeCache(pinId: String) {
    funcPageCache.remove(pinId)
    resultListCache.remove(pinId)
    actionTextCache.remove(pinId)
    separateWindowCache.remove(pinId)
    keywordPins.removeIf { it.pinId == pinId }
    Composes.removeStateCache(pinId)
    Actions.closeFocusedData(pinId)
}

/**
 * Sums the heights of the results; a negative height yields the maximum viewer height.
 */
internal fun Iterator<ActionResult>.sumHeight(): Int {
    var height = 0
    for (result in this) {
        val size = result.finalHeight()
        // One negative height short-circuits. Heights 60 and 60 give 120, but 60 and -1 give 540.
        // Positive sums are not capped.
        if (size < 0) {
            return resultViewerMaxHeight
        } else {
            height += size
        }
    }
    return height
}

/**
 * Results without a content height count as one 60-unit action row.
 */
internal fun ActionResult.finalHeight() = contentHeight ?: actionHeight

/**
 * Get the pin id of a [result] shown under the keyword [pin].
 */
internal fun getActionResultPinId(pin: ActionKeywordPin, result: ActionResult) =
    "${pin.pinId}${result.pluginId}${result.actionId}${result.titleString}"
