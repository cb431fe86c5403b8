/*
 * Holds the action window's shared state as top-level values. This includes the current keyword
 * pin, thread-safe caches keyed by pin id, and nullable callback hooks that stay inert until the
 * window UI assigns them. Other code reads and sets the keyword, refreshes lists and placeholders
 * through those hooks, and sizes views with the height helpers. removeCache is the single place
 * that clears every per-pin entry together.
 */
package top.myrest.myflow.actionwindow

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

internal const val resultViewerMaxHeight = 90 * 6

/**
 * The block given to the delegate toggles the result viewer for the pin it receives, restores
 * placeholder counts, and then refreshes the placeholder; each hook does nothing while still null.
 */
internal var actionKeywordPin: ActionKeywordPin by AtomicReferenceDelegate(Composes.mainPin) {
    toggleResultViewerDisplay?.invoke(it)
    ActionPlaceholderUpdater.restoreCounts()
    updatePlaceholder?.invoke()
}

internal val resultListCache = ConcurrentHashMap<String, List<ActionResult>>()

internal val funcPageCache = ConcurrentHashMap<String, ActionFuncPageResult>()

internal val separateWindowCache = ConcurrentHashMap<String, SeparateWindow>()

internal val actionTextCache = ConcurrentHashMap<String, String>()

/**
 * Seeded with the pin that actionKeywordPin holds at load time; removeCache drops every entry
 * whose pinId matches.
 */
internal val keywordPins: MutableList<ActionKeywordPin> = arrayListOf(actionKeywordPin)

internal var getKeyword: (() -> String)? = null

internal var setKeyword: ((String) -> Unit)? = null

internal var updateList: ((ActionKeywordPin, List<ActionResult>) -> Unit)? = null

internal var pinKeyword: ((ActionKeywordPin) -> Unit)? = null

internal var state: ActionWindowState? = null

internal var actionTextFieldHeight: Int by AtomicReferenceDelegate(actionHeight)

internal var updatePlaceholder: (() -> Unit)? = null

/**
 * A LinkedHashMap, so iteration follows insertion order.
 */
internal val pinActionResults = LinkedHashMap<String, ActionResult>()

internal var toggleResultViewerDisplay: ((ActionKeywordPin) -> Unit)? = null

internal fun getInitHeight() = actionTextFieldHeight + tabHeight + AppInfo.actionWindow.initHeight

/**
 * A result with no contentHeight counts as actionHeight, which is 60.
 */
internal fun ActionResult.finalHeight() = this.contentHeight ?: actionHeight

/**
 * Consumes the iterator. For example, heights 60 and 90 give 150, while any negative height
 * returns 540 whatever was summed before; positive sums are not capped.
 */
internal fun Iterator<ActionResult>.sumHeight(): Int {
    var sum = 0
    while (this.hasNext()) {
        val height = this.next().finalHeight()
        // a negative height takes the whole result viewer
        if (height < 0) {
            sum = resultViewerMaxHeight
            break
        }
        sum += height
    }
    return sum
}

/**
 * A pin counts as having results if it has a non-empty cached list or a cached function page.
 */
internal fun hasResult(pin: ActionKeywordPin) =
    resultListCache[pin.pinId].orEmpty().isNotEmpty() || funcPageCache[pin.pinId] != null

internal val isHasFocus: Boolean
    get() = AppInfo.actionWindow.hasFocused() || separateWindowCache.values.any { it.focused.get() }

/**
 * Clears the pin from all four caches, the keyword pin list, the Composes state cache and the
 * focused action data.
 */
internal fun removeCache(pinId: String) {
    pinId.apply {
        funcPageCache.remove(this)
        resultListCache.remove(this)
        actionTextCache.remove(this)
        separateWindowCache.remove(this)
        keywordPins.removeIf { it.pinId == this }
        Composes.removeStateCache(this)
        Actions.closeFocusedData(this)
    }
}

/**
 * Get the pin id of a [result] shown under the keyword [pin].
 */
internal fun getActionResultPinId(pin: ActionKeywordPin, result: ActionResult) =
    "${pin.pinId}${result.pluginId}${result.actionId}${result.getTitleString()}"
