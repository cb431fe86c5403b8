/*
 * Hosts the action window's result list: a full-size focusable box holds a lazy list of results,
 * an optional scrollbar, a right-click style context menu listing a result's callbacks, and an
 * optional function page. GeneralResultViewer keeps the list state in remembered State objects and
 * hands them to a ResultListUpdater through the api callback, so code outside composition can
 * change results, selection and scrolling. Pointer events in the context menu go out on the
 * EventBus as pin-tagged events. A combined listener reads those events back and moves the
 * highlighted menu entry or the selected row. Listeners are registered once and removed on dispose
 * or when the pin keyword changes.
 */
package top.myrest.myflow.actionwindow

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.onClick
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import cn.hutool.core.thread.ThreadUtil

import io.ktor.util.collections.ConcurrentSet

import java.util.concurrent.atomic.AtomicReference

import kotlin.math.max

import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.action.ActionTitles
import top.myrest.myflow.component.ActionFuncPageResult
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.Composes
import top.myrest.myflow.component.MyVerticalScrollbar
import top.myrest.myflow.component.ResultFloatingMenu
import top.myrest.myflow.event.ActionPinKeywordChangedEvent
import top.myrest.myflow.event.BaseEventListener
import top.myrest.myflow.event.CombinedEventListener
import top.myrest.myflow.event.CombinedEvents
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.event.NativeKeyPressedEvent
import top.myrest.myflow.event.NativeKeyReleasedEvent
import top.myrest.myflow.event.NativeMouseMovedEvent
import top.myrest.myflow.event.NativeMouseWheelEvent

/**
 * Wraps a result viewer in a full-size focusable box so that the viewer's BoxScope content fills
 * the window and the box can take focus.
 */
@Composable
fun ActionResultBox(resultViewer: @Composable BoxScope.() -> Unit) {
    Box(
        modifier = Modifier.fillMaxSize().focusable()
    ) {
        resultViewer()
    }
}

/**
 * The list of the action window: it shows the lists given to updateList, sizes the window to them
 * and takes the keys released while the app is focused.
 */
@Composable
fun BoxScope.ActionResultList(
    pin: ActionKeywordPin, defaultLogo: Painter
) = GeneralResultViewer(pin, defaultLogo, { api -> updateList = api::updateList }, { AppInfo.actionWindow.height = it }, InAppKeyFilter)

/**
 * Shared body of result lists: api receives the updater once, updateHeight lets it resize the
 * host, and keyAvailable decides which released keys the updater handles.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun BoxScope.GeneralResultViewer(
    pin: ActionKeywordPin,
    defaultLogo: Painter,
    api: (ResultListApi) -> Unit,
    updateHeight: (Int) -> Unit,
    keyAvailable: (NativeKeyReleasedEvent) -> Boolean
) {
    // Kept across recompositions; the api object scrolls the list in it.
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current.density
    val state = rememberLazyListState()
    // Each value is kept as a State object as well as a delegate, because the updater and the
    // listener closures write these same objects from outside composition.
    val selectedIndexState = remember { mutableStateOf(0) }
    var selectedIndex by selectedIndexState
    val resultsState = remember { mutableStateOf(listOf<ActionResult>()) }
    var results by resultsState
    val contextMenuVisibleState = remember { mutableStateOf(false) }
    var contextMenuVisible by contextMenuVisibleState
    val contextIdxState = remember { mutableStateOf(0) }
    var contextIdx by contextIdxState
    val shouldScrollState = remember { mutableStateOf(false) }
    var shouldScroll by shouldScrollState
    val savedPinState = remember { mutableStateOf(pin) }
    var savedPin by savedPinState
    // Refreshed on every recomposition so the once-registered listeners below compare event pin
    // ids against the current pin rather than the one captured on first composition.
    savedPin = pin

    // Keyed on Unit, so the body runs once while this viewer stays in composition; the closures
    // read state through delegates and so see later values.
    DisposableEffect(Unit) {
        // while the context menu is open the hovered menu entry is tracked instead of the selected result
        val currIdx = { if (contextMenuVisible) contextIdx else selectedIndex }
        val updateIdx: (Int) -> Unit = { idx ->
            if (contextMenuVisible) {
                contextIdx = idx
            } else {
                selectedIndex = idx
            }
        }

        // The updater is built and handed out once; it gets the same State objects the list reads,
        // so its writes recompose the list.
        api(
            ResultListUpdater(
                updateHeight,
                savedPinState,
                shouldScrollState,
                contextMenuVisibleState,
                selectedIndexState,
                contextIdxState,
                resultsState,
                keyAvailable,
                currIdx,
                state,
                scope,
                density,
            )
        )

        // Move and enter events from the context menu carry the pin id, and only events for the
        // current pin move the index; both kinds do the same update.
        val mouseEntered = object : CombinedEventListener {
            override fun onEvents(events: Collection<Any>) {
                events.forEach { event ->
                    if (event is LocalActionResultMouseMoveEvent && event.pinId == savedPin.pinId)
                        updateIdx(event.idx)

                    if (event is LocalActionResultMouseEnterEvent && event.pinId == savedPin.pinId)
                        updateIdx(event.idx)
                }
            }
        }

        // The same listener object is registered for two event sets, so one reference serves the
        // removals below.
        CombinedEvents.addCombinedListener(
            setOf(
                LocalActionResultMouseMoveEvent::class.java,
                NativeMouseMovedEvent::class.java
            ), mouseEntered
        )

        CombinedEvents.addCombinedListener(
            setOf(
                LocalActionResultMouseEnterEvent::class.java,
                NativeMouseWheelEvent::class.java
            ), mouseEntered
        )

        // Records each natively pressed key code in the shared pressedKeys set; this listener only
        // adds entries.
        val keyPressedListener = EventBus.addListener(NativeKeyPressedEvent::class.java) { _, event ->
            pressedKeys.add(event.keyCode)
        }

        // A pin keyword change drops the key and mouse listeners at once, without waiting for
        // dispose; this cleaner itself stays registered until dispose.
        val pinChangeCleaner = EventBus.addListener(ActionPinKeywordChangedEvent::class.java) { _, _ ->
            EventBus.removeListener(keyPressedListener)
            CombinedEvents.removeCombinedListener(mouseEntered)
        }

        // Removes all three listeners, including any the pin change already removed.
        onDispose {
            EventBus.removeListener(pinChangeCleaner)
            EventBus.removeListener(keyPressedListener)
            CombinedEvents.removeCombinedListener(mouseEntered)
        }
    }

    SelectionContainer {
        LazyColumn(
            modifier = Modifier.fillMaxSize().focusable(), state = state,
            // Rows with their own content draw it; the others draw logo, title and subtitle.
            content = ResultListBuilder(resultsState, selectedIndexState, pin, contextMenuVisibleState, defaultLogo)
        )
    }

    // The scrollbar is drawn only when the updater has set shouldScroll.
    if (shouldScroll) {
        MyVerticalScrollbar(state)
    }

    if (contextMenuVisible) {
        // The stream takes rows from the first visible one through the selected one, e.g. first
        // visible 2 and selected 4 give a limit of 3 (rows 2, 3, 4). A selected row scrolled out
        // above the first visible one takes none.
        val firstIdx = state.firstVisibleItemIndex.toLong()
        // Clamped to zero, so the menu offset never uses a negative height sum.
        val topOffset = max(
            0,
            results.stream().skip(firstIdx)
                .limit(max(0L, selectedIndex - firstIdx + 1L)).iterator().sumHeight()
        )
        // Reads the result at the selected index, so selectedIndex must be inside the current
        // results list.
        val result = results[selectedIndex]
        // Dismissal blocks the calling thread for 200 ms before hiding the menu; the double-click
        // handler calls it before posting its click event, so that post waits too.
        ContextMenu(pin, topOffset, result, contextIdx) {
            ThreadUtil.sleep(200L)
            contextMenuVisible = false
        }
    }

    // Function page content is looked up by pin id and drawn only for a function-page scene, after
    // the list in the same box.
    val funcPageResult: ActionFuncPageResult? = funcPageCache[pin.pinId]
    if (pin.scene.isFuncPage() && funcPageResult != null) {
        // The window height becomes the initial height plus the page's own height, e.g. page
        // height 300 adds 300 to getInitHeight().
        updateHeight(getInitHeight() + (funcPageResult.height))
        funcPageResult.content()
    }
}

/**
 * Per-row hint at the row's end, showing the first callback's label, or the floating menu when the
 * row is both selected and hovered.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun ContextDefaultMenu(
    pin: ActionKeywordPin, result: ActionResult, selected: Boolean
) {
    // The hint is drawn only for results with a callback, so callbacks[0] below always exists; the
    // menu icon joins it when there are more.
    if (result.callbacks.isNotEmpty()) {
        // Tracks whether the pointer is over this hint; Enter sets it and Exit clears it.
        var entered by remember { mutableStateOf(false) }
        Box(
            modifier = Modifier.fillMaxHeight().onPointerEvent(PointerEventType.Enter) {
                entered = true
            }.onPointerEvent(PointerEventType.Exit) {
                entered = false
            }
        ) {
            if (selected && entered) {
                ResultFloatingMenu(
                    pin, Modifier.fillMaxHeight(), result, 18.dp
                )
            } else {
                Row(
                    modifier = Modifier.fillMaxHeight().padding(bottom = 20.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The menu icon shows only when there is more than one callback, marking that
                    // more actions than the labelled one exist.
                    if (result.callbacks.size > 1) {
                        Icon(
                            Icons.Outlined.Menu,
                            "Menu",
                            modifier = Modifier.height(12.dp).width(12.dp),
                            tint = MaterialTheme.colors.onSecondary
                        )
                        Spacer(modifier = Modifier.width(2.dp))
                    }
                    Text(
                        text = result.callbacks[0].meaningfulLabel,
                        color = MaterialTheme.colors.onSecondary,
                        fontSize = MaterialTheme.typography.subtitle1.fontSize,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

@OptIn(ExperimentalComposeUiApi::class, ExperimentalFoundationApi::class)
@Composable
private fun ContextMenu(
    pin: ActionKeywordPin,
    topOffset: Int,
    result: ActionResult,
    contextIndex: Int,
    onDismissRequest: () -> Unit,
) {
    // Width is the widest label's width() times 8 plus 30, e.g. a widest width of 10 gives 110 dp;
    // with no callbacks it is 30.
    val maxWidth = (result.callbacks.maxOfOrNull { with(ActionTitles) { it.meaningfulLabel.width() } * 8 } ?: 0) + 30
    // Total menu height in the same units as contextItemHeight, e.g. 3 callbacks give 78.
    val height = result.callbacks.size * contextItemHeight

    // For example, height 78, topOffset 30 and a window 200 above its initial height give max(48,
    // 39) minus max(170, 0), which is -122, then scaled by density to pixels for the popup offset.
    val offsetY = (max(
        height - topOffset,
        height / 2
    ) - max((AppInfo.actionWindow.height - getInitHeight() - topOffset), 0)) * LocalDensity.current.density

    // Anchored to the bottom-end corner and shifted 30 px left; focusable so it takes key focus,
    // and a dismissal goes through onDismissRequest.
    Popup(
        alignment = Alignment.BottomEnd,
        offset = IntOffset(
            -30, offsetY.toInt()
        ),
        onDismissRequest = onDismissRequest,
        properties = PopupProperties(focusable = true)
    ) {
        Column(
            modifier = Modifier.background(MaterialTheme.colors.secondary)
        ) {
            // One row per callback; the row whose index equals contextIndex gets the
            // secondaryVariant background.
            for ((idx, it) in result.callbacks.withIndex()) {
                var itemModifier = Modifier.height(contextItemHeight.dp)

                itemModifier = if (idx == contextIndex) {
                    itemModifier.background(MaterialTheme.colors.secondaryVariant)
                } else {
                    itemModifier.background(MaterialTheme.colors.secondary)
                }

                // Hover posts this row's index with the pin id; the listener in
                // GeneralResultViewer turns it into contextIdx while the menu is visible.
                itemModifier = itemModifier.onPointerEvent(PointerEventType.Move) {
                    EventBus.post(LocalActionResultMouseMoveEvent(pin.pinId, idx))
                }.onPointerEvent(PointerEventType.Enter) {
                    EventBus.post(LocalActionResultMouseEnterEvent(pin.pinId, idx))
                }.onClick(onDoubleClick = {
                    onDismissRequest()
                    EventBus.post(LocalActionResultMouseClickEvent(pin.pinId, result, contextIndex))
                }) {}

                Row(
                    itemModifier.width(maxWidth.dp).padding(start = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val modifier = Modifier.height(14.dp).width(14.dp)
                    // String icons are resolved to a painter first; an ImageVector is drawn
                    // tinted, a Painter as is, and anything else as an empty 14 dp spacer so
                    // labels stay aligned.
                    when (val painter =
                        if (it.icon is String) Composes.getPainter(it.icon) else it.icon) {
                        is ImageVector -> Icon(
                            painter, "Icon", modifier, MaterialTheme.colors.onSecondary
                        )
                        is Painter -> Image(
                            painter, "Icon", modifier
                        )
                        else -> Spacer(modifier = modifier)
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = it.meaningfulLabel,
                        color = MaterialTheme.colors.onSecondary,
                        fontSize = MaterialTheme.typography.subtitle1.fontSize,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

/**
 * Row height of one context menu entry, used both as a dp size and as the multiplier in the menu
 * height maths.
 */
private const val contextItemHeight = 26
/**
 * Concurrent because native key events add to it from listener threads while other code may read
 * it.
 */
internal val pressedKeys = ConcurrentSet<Int>()
/**
 * Holds at most one key-released listener, null when none is set; the atomic reference allows
 * swapping it from any thread.
 */
internal val keyReleasedListener = AtomicReference<BaseEventListener<NativeKeyReleasedEvent>?>(null)
