/*
 * Shows an action result whose content is one page from a series that refreshResult builds on
 * demand from a fixed value and a page index. The composable content caches the generated pages.
 * The left and right arrow keys, or the back and forward callbacks, move the page index. The next
 * time the content composes while selected, that index is resolved to a cached or newly generated
 * page, which becomes currResult. The logo, title, subtitle, result and title string all read from
 * currResult. The back and forward callbacks reach the composable through a private event tagged
 * with the instance key, and they are merged with the page's own callbacks only after onRender has
 * run.
 */
package top.myrest.myflow.action

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ArrowForward
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cn.hutool.core.util.RandomUtil
import com.fasterxml.jackson.annotation.JsonIgnore
import io.ktor.util.collections.ConcurrentSet
import java.util.concurrent.atomic.AtomicBoolean
import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.Composes
import top.myrest.myflow.component.ResultTitleViewer
import top.myrest.myflow.enumeration.ActionWindowBehavior
import top.myrest.myflow.enumeration.KeyCode
import top.myrest.myflow.event.AppEvent
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.event.NativeKeyPressedEvent
import top.myrest.myflow.event.NativeKeyReleasedEvent

/**
 * 可刷新内容的操作结果
 * @param value [T] 制作界面内容的原始资料
 * @param refreshResult 刷新内容，第一个参数为[value]，第二个是滑动的位置
 * @see ActionResult
 * @see LocalEvent
 */
class RefreshableActionResult<out T>(
    actionId: String,
    pluginId: String = "",
    score: Int = ACTION_DEFAULT_SCORE,
    executedCallback: ((data: Any?) -> Unit)? = null,
    private val value: T,
    internal val refreshResult: (@UnsafeVariance T, Int) -> ActionResult,
    private val key: String = RandomUtil.randomString(3),
    private var currResult: ActionResult = refreshResult(value, 0),
    private val extraCallbacks: List<ActionResultCallback> =
        listOf(
            ActionResultCallback(
                Icons.Outlined.ArrowBack,
                AppInfo.currLanguageBundle.shared.back,
                actionCallback = { EventBus.emit(LocalEvent(key, -1)) },
                actionWindowBehavior = ActionWindowBehavior.NOTHING,
                showNotify = false
            ),
            ActionResultCallback(
                Icons.Outlined.ArrowForward,
                AppInfo.currLanguageBundle.shared.forward,
                actionCallback = { EventBus.emit(LocalEvent(key, +1)) },
                actionWindowBehavior = ActionWindowBehavior.NOTHING,
                showNotify = false
            )
        ),
) : ActionResult(
    actionId, pluginId, score, executedCallback = executedCallback
) {

    /**
     * 结果是否渲染到用户界面过了
     * @see onRender
     */
    private val rendered = AtomicBoolean(false)

    // Carries a page step from a back or forward callback to the composable; the key keeps
    // instances with different keys from reacting to each other's buttons.
    private class LocalEvent(val key: String, val step: Int) : AppEvent

    @JsonIgnore
    override val content: @Composable (selected: Boolean) -> Unit = { select ->
        var src: Any? by remember { mutableStateOf(null) }
        var selected by remember { mutableStateOf(false) }
        var idx by remember { mutableStateOf(0) }
        var list by remember { mutableStateOf(mutableListOf(currResult)) }
        var innerKey by remember { mutableStateOf(key) }
        if (innerKey != key) {
            // The remembered state belongs to a result with another key, so its page cache and
            // page are dropped and restarted from the current result.
            list = mutableListOf(currResult)
            idx = 0
            innerKey = key
        }
        src = value
        selected = select
        if (select) {
            // Only a selected result moves to a page. An index equal to the cache size misses
            // getOrNull, so that page is generated and appended: with 2 cached pages and idx 2,
            // refreshResult(value, 2) runs and the cache grows to 3.
            currResult = list.getOrNull(idx) ?: run {
                val item = refreshResult(src as T, idx)
                list.add(item)
                item
            }
        }
        DisposableEffect(Unit) {
            // Holds the key codes currently down, so an arrow press turns the page only when no
            // other key is held.
            val pressedKey = ConcurrentSet<Int>()
            // Bounds the target index. Below zero wraps to the last cached page, a value inside
            // the cache is used as is, and anything beyond becomes the cache size, so each step
            // asks for at most one new page. With 3 cached pages, -1 gives 2 and 5 gives 3.
            val changeResult = { step: Int ->
                idx = if (step < 0) {
                    list.lastIndex
                } else if (step < list.size) {
                    step
                } else {
                    list.size
                }
            }
            // Arrow keys turn the page only for presses inside the app while this result is
            // selected. The key is recorded after the check, so a held key blocks later arrows
            // until it is released.
            val keyPressedListener = EventBus.addListener(NativeKeyPressedEvent::class.java) { _, e ->
                if (!e.inApp) {
                    return@addListener
                }
                if (pressedKey.isEmpty() && selected) {
                    if (KeyCode.VC_LEFT.eq(e.keyCode)) {
                        changeResult(idx - 1)
                    } else if (KeyCode.VC_RIGHT.eq(e.keyCode)) {
                        changeResult(idx + 1)
                    }
                }
                pressedKey.add(e.keyCode)
            }
            val keyReleasedListener = EventBus.addListener(NativeKeyReleasedEvent::class.java) { _, e ->
                pressedKey.remove(e.keyCode)
            }

            // Compares against innerKey so that only events from this result's own buttons change
            // the page.
            val changeListener = EventBus.addListener(LocalEvent::class.java) { _, e ->
                if (e.key == innerKey) {
                    changeResult(idx + e.step)
                }
            }


            // Removes all three listeners when the content leaves composition, so a disposed
            // composable no longer reacts to keys or events.
            onDispose {
                changeListener.unlisten()
                keyPressedListener.unlisten()
                keyReleasedListener.unlisten()
            }
        }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterEnd) {
            ResultTitleViewer(
                with(Composes.resolveLogo(pluginId, null, currResult.logo)) {
                    // The second value of the pair returned by resolveLogo tells whether the
                    // page's logo was replaced; if so, a copy of the page carrying the resolved
                    // logo is shown.
                    if (second) currResult.copy(logo = first) else currResult
                },
                if (select) Composes.currentSelectedResultCallback?.title else null
            )
        }
    }

    override fun onRender() {
        rendered.set(true)
    }

    // These properties read currResult on each access, so they follow the page last selected in
    // the content.
    override val logo: Any? get() {
        return currResult.logo
    }

    override val title: List<ActionResultTitle> get() {
        return currResult.title
    }

    override val subtitle: String get() {
        return currResult.subtitle
    }

    override val result: Any? get() {
        return currResult.result
    }

    // Before rendering, only the back and forward callbacks are offered. After rendering, they are
    // combined with the page's callbacks and ordered by sortOrder ordinal; the sort is stable, so
    // page callbacks stay ahead of extra callbacks with the same order.
    override val callbacks: List<ActionResultCallback> get() {
        return if (!rendered.get()) {
            extraCallbacks
        } else if (extraCallbacks.isEmpty()) {
            currResult.callbacks
        } else {
            val outerCallbacks = currResult.callbacks.toMutableList()
            outerCallbacks.addAll(extraCallbacks)
            outerCallbacks.sortedBy { it.sortOrder.ordinal }
        }
    }

    override fun getTitleString(): String {
        return currResult.getTitleString()
    }

    override fun copy(
        logo: Any?,
        title: List<ActionResultTitle>?,
        subtitle: String?,
        result: Any?,
        callbacks: List<ActionResultCallback>?,
        content: (@Composable
            (selected: Boolean) -> Unit)?,
        contentHeight: Int?,
        score: Int?,
        executedCallback: ((data: Any?) -> Unit)?
    ): ActionResult {
        // The copy keeps the same key, value, generator and current page, so it shares the back
        // and forward event channel with this instance; any callbacks passed in replace the back
        // and forward ones.
        return RefreshableActionResult(
            actionId,
            pluginId,
            score ?: this.getScore(),
            executedCallback ?: this.executedCallback,
            value,
            refreshResult,
            key,
            currResult,
            callbacks ?: extraCallbacks
        )
    }

}
