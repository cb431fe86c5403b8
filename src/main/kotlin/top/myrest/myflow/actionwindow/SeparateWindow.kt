/*
 * Shows a pinned action outside the main scene in its own undecorated, always-on-top Compose
 * dialog, with a title bar, an action field and a result list. The user drags the window by its
 * top strip through AWT mouse listeners. A native mouse-press listener clears focus on clicks
 * outside the window and, when the window is unpinned, closes it. Every move and resize is passed
 * on to attached windows. The composables publish callbacks that setAction and updateList invoke,
 * and closeWindow tears down the listeners, caches and dialog on the Swing event thread.
 */
package top.myrest.myflow.actionwindow

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeDialog
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import io.ktor.util.collections.ConcurrentSet

import java.awt.GraphicsDevice.WindowTranslucency
import java.awt.event.MouseEvent
import java.awt.event.MouseListener
import java.awt.event.MouseMotionListener
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import javax.swing.SwingUtilities

import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionFocusedKeywordHandler
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.action.Actions
import top.myrest.myflow.component.ActionFuncPageResult
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.AttachedWindow
import top.myrest.myflow.component.Composes
import top.myrest.myflow.component.MyMaterialTheme
import top.myrest.myflow.component.MyWindow
import top.myrest.myflow.enumeration.NotifyState
import top.myrest.myflow.event.BaseEventListener
import top.myrest.myflow.event.EventExtraDetail
import top.myrest.myflow.event.NativeMousePressedEvent
import top.myrest.myflow.event.ThemeChangedEvent
import top.myrest.myflow.language.LanguageBundle
import top.myrest.myflow.plugin.Plugins
import top.myrest.myflow.util.RectangleRange
import top.myrest.myflow.util.Screens
import top.myrest.myflow.util.toRange

/**
 * The dialog is created only when the pin's scene is not main, so members that touch dialog may be
 * called only in that case.
 */
class SeparateWindow(
    pin: ActionKeywordPin,
    funcPage: ActionFuncPageResult?,
    initWidth: Int,
    initHeight: Int,
) : MyWindow {
    internal lateinit var dialog: ComposeDialog
    /**
     * Set true by a press on the dialog and false by a native press outside it; edits in the
     * action field are ignored while it is false.
     */
    internal val focused = AtomicBoolean(false)
    /**
     * True only between a press inside the title-and-field strip and the next release.
     */
    private val canDrag = AtomicBoolean(false)
    /**
     * While true, an outside press only clears focus; while false, it closes the window.
     */
    private val pinState = AtomicBoolean(true)
    /**
     * Holds the offset from the pointer to the dialog's top-left corner, taken at press time. For
     * example, dialog at (100,200) and press at (130,210) give -30 and -10, so dragging to
     * (400,300) places the dialog at (370,290).
     */
    private val heightOffset = AtomicInteger(0)
    private val widthOffset = AtomicInteger(0)
    /**
     * The timestamp suffix gives this window's func page and pin their own identity apart from the
     * ones passed in.
     */
    private val suffix = "#Separate#" + System.currentTimeMillis()
    internal val funcPage = funcPage?.newFuncPage(suffix)
    /**
     * A pin from the copied func page wins; without a func page the given pin is copied with the
     * suffix.
     */
    internal val pin = this.funcPage?.pin ?: pin.newPin(suffix)
    /**
     * Both callbacks stay null until the composables assign them, so setAction and updateList
     * before that do nothing.
     */
    private var setAction0: ((String) -> Unit)? = null
    private var updateList0: ((List<ActionResult>) -> Unit)? = null
    /**
     * The last action-field height reported by the field; it sizes the drag strip and feeds height
     * differences.
     */
    private val textHeight = AtomicInteger(0)

    /**
     * Concurrent set, since drag and resize callbacks iterate it while windows attach or detach.
     */
    val attachedWindows: MutableSet<AttachedWindow> = ConcurrentSet()

    private val motionListener = object : MouseMotionListener {
        override fun mouseDragged(e: MouseEvent) {
            if (canDrag.get()) {
                val loc = e.locationOnScreen
                // Keeps the pointer at the same spot inside the dialog, then reports the new
                // bounds to attached windows.
                dialog.setLocation(loc.x + widthOffset.get(), loc.y + heightOffset.get())
                attachedWindows.forEach { it.onWindowLocationUpdate(getRange()) }
            }
        }

        override fun mouseMoved(e: MouseEvent) {}
    }

    private val mouseListener = object : MouseListener {
        override fun mouseClicked(e: MouseEvent) {
        }

        override fun mousePressed(e: MouseEvent) {
            focused.set(true)
            val width = dialog.width
            val x = dialog.location.x
            val y = dialog.location.y
            // dragging is only allowed from the title bar and the action field
            val range = RectangleRange(x, y, x + width, y + tabHeight + textHeight.get())
            val loc = e.locationOnScreen
            // A press outside the strip disables dragging, so content below the action field keeps
            // its own mouse handling.
            if (range.isInRange(loc)) {
                canDrag.set(true)
                widthOffset.set(range.x - loc.x)
                heightOffset.set(range.y - loc.y)
            } else {
                canDrag.set(false)
            }
        }

        override fun mouseReleased(e: MouseEvent) {
            canDrag.set(false)
        }

        override fun mouseEntered(e: MouseEvent) {
        }

        override fun mouseExited(e: MouseEvent) {
        }
    }

    private val nativeMouseListener = object : BaseEventListener<NativeMousePressedEvent>(NativeMousePressedEvent::class.java) {
        override fun onEvent(detail: EventExtraDetail, event: NativeMousePressedEvent) {
            // Receives presses anywhere on screen, including outside this application's windows,
            // compared against the dialog's current bounds.
            val range = dialog.toRange()
            val point = event.point
            if (!range.isInRange(point)) {
                focused.set(false)
                if (!pinState.get()) {
                    closeWindow()
                }
            }
        }
    }

    init {
        if (this.pin.scene.isNotMain()) {
            dialog = ComposeDialog()
            val range = Screens.currScreenRange
            // Centers the action window's size on the current screen, for example start 0, width
            // 1920 and window width 800 give x = 560.
            val x = range.startX + (range.width - AppInfo.actionWindow.width) / 2
            val y = range.startY + (range.height - AppInfo.actionWindow.height) / 2
            dialog.setLocation(x, y)
            dialog.setUndecorated(true)
            dialog.isAlwaysOnTop = true
            dialog.background = AppInfo.actionWindow.background
            dialog.setIconImage(AppInfo.actionWindow.iconImages.firstOrNull())
            // The window and its func page are registered under the pin id; closeWindow removes
            // both entries.
            separateWindowCache.put(this.pin.pinId, this)
            if (this.funcPage != null) {
                funcPageCache.put(this.pin.pinId, this.funcPage)
            }

            // 分离窗口设置焦点
            val actionFocusedHandler = this.pin.actionHandlerName?.let { Plugins.getActionHandler(it) }?.handler
            // Focused data is set only for handlers of this type, with "*" passed as the focused
            // keyword.
            if (actionFocusedHandler is ActionFocusedKeywordHandler) {
                Actions.setFocusedData(this.pin, this.pin.pluginId, "*", actionFocusedHandler)
            }
            dialog.setContent {
                DialogContent()
            }
            // Shown before the first resize and before the listeners attach, so drags and outside
            // presses are handled only once the dialog is on screen.
            dialog.isVisible = true
            updateSize(initWidth, initHeight)

            dialog.addMouseListener(mouseListener)
            dialog.addMouseMotionListener(motionListener)
            nativeMouseListener.listen()
        }
    }

    override fun requestFocus() {
        dialog.requestFocus()
    }

    override fun attachWindow(window: AttachedWindow) {
        attachedWindows.add(window)
    }

    override fun detachWindow(window: AttachedWindow) {
        attachedWindows.remove(window)
    }

    override fun getRange(): RectangleRange {
        return dialog.toRange()
    }

    override fun hasFocused(): Boolean {
        // A hidden dialog never counts as focused, even if the last press was inside it.
        return focused.get() && dialog.isVisible
    }

    internal fun setAction(action: String) {
        setAction0?.invoke(action)
    }

    internal fun updateList(list: List<ActionResult>) {
        updateList0?.invoke(list)
    }

    @Composable
    private fun DialogContent() {
        // A theme change sets this flag. The next composition renders an empty theme and clears
        // the flag, which composes the full content again from scratch, so remembered state inside
        // it, such as the action text, starts over.
        val outRefresh = remember { mutableStateOf(false) }
        DisposableEffect(Unit) {
            val listener = object : BaseEventListener<ThemeChangedEvent>(ThemeChangedEvent::class.java) {
                override fun onEvent(detail: EventExtraDetail, event: ThemeChangedEvent) {
                    outRefresh.value = true
                }
            }
            listener.listen()
            onDispose {
                listener.unlisten()
            }
        }
        if (outRefresh.value) {
            outRefresh.value = false
            MyMaterialTheme {
            }
        } else {
            MyMaterialTheme {
                Column(
                    Modifier.fillMaxSize()
                        .border(width = 1.dp, color = MaterialTheme.colors.primaryVariant)
                        .background(MaterialTheme.colors.background),
                    Arrangement.Top,
                    Alignment.Start
                ) {
                    TitleToolbar()
                    SideActionField()
                    Divider(color = MaterialTheme.colors.primaryVariant)
                    ActionResultBox {
                        // The viewer hands over its list API for updateList0, resizes the dialog's
                        // height at the current width, and asks for focus on demand.
                        GeneralResultViewer(
                            pin, painterResource("logo.png"),
                            { api -> updateList0 = { api.updateList(pin, it) } },
                            { updateSize(dialog.width, it) },
                            { focused.get() },
                        )
                    }
                }
            }
        }
    }

    @Composable
    private fun SideActionField() {
        val actionValue = remember { mutableStateOf(emptyText) }
        val placeholder = remember {
            // The placeholder is the focused session's label if one exists, else the pin's bundled
            // placeholder text.
            val currentFocused = Actions.getFocusedData(pin.pinId)
            val label = currentFocused?.session?.label ?: LanguageBundle.getBy(pin.pluginId, pin.placeholderBundleId)
            mutableStateOf(label)
        }
        LaunchedEffect(Unit) {
            // Assigned from a launched effect so each fresh composition rebinds it to its own
            // state; the cursor goes to the end of the text.
            setAction0 = { action ->
                actionValue.value = TextFieldValue(action, TextRange(action.length))
            }
        }
        StatelessActionField(actionValue.value, placeholder.value, pin, { textFieldValue, diff ->
            if (focused.get()) {
                // Whitespace-only edits are stored but emit no text-changed event.
                if (textFieldValue.text.trim() != actionValue.value.text.trim()) {
                    Composes.emitActionTextChangedEvent(pin, textFieldValue.text)
                }
                actionValue.value = textFieldValue
                // Clearing the field refreshes the placeholder from the current focused session's
                // label.
                if (textFieldValue.text.isEmpty()) {
                    val currentFocused = Actions.getFocusedData(pin.pinId)
                    if (currentFocused != null) {
                        placeholder.value = currentFocused.session.label
                    }
                }
                updateHeightByDiff(diff)
            }
        }, {
            // The dialog grows by the change in field height, for example 20 to 40 adds 20 pixels.
            val heightDiff = it - textHeight.get()
            textHeight.set(it)
            updateHeightByDiff(heightDiff)
        })
    }

    private fun updateHeightByDiff(diff: Int) {
        // Skipping a zero difference avoids a resize and notifications to attached windows.
        if (diff != 0) {
            updateSize(dialog.width, dialog.height + diff)
        }
    }

    @Composable
    private fun TitleToolbar() {
        Row(
            Modifier.height(tabHeight.dp).fillMaxWidth(),
            Arrangement.SpaceBetween,
            Alignment.Top
        ) {
            Box(
                Modifier.fillMaxHeight()
                    .background(MaterialTheme.colors.surface)
                    .padding(horizontal = 6.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    LanguageBundle.getBy(pin.pluginId, pin.nameBundleId),
                    color = MaterialTheme.colors.onSurface,
                    fontSize = MaterialTheme.typography.h6.fontSize
                )
            }
            Row(
                Modifier.fillMaxHeight(),
                Arrangement.Start,
                Alignment.CenterVertically
            ) {
                // Mirrors pinState into Compose state so the pin icon redraws when toggled.
                val isPin = remember { mutableStateOf(pinState.get()) }
                val notifyState = remember { mutableStateOf(NotifyState.DEFAULT) }
                DisposableEffect(Unit) {
                    val notifyCall = { state: NotifyState -> notifyState.value = state }
                    // While this toolbar is composed, callers of notifyStats can set the
                    // notification state shown on the function icon.
                    notifyStats.add(notifyCall)
                    onDispose {
                        notifyStats.remove(notifyCall)
                    }
                }
                ToolbarArea(pin)
                StatelessFuncIcon(notifyState.value, isPin.value,
                    remember { { notifyState.value = NotifyState.DEFAULT } }, {
                        // Unpinning makes the window close on an outside native press.
                        isPin.value = !isPin.value
                        pinState.set(isPin.value)
                    }, {
                        closeWindow()
                    }, true)
            }
        }
    }

    internal fun updateSize(width: Int, height: Int) {
        // Attached windows get the same size the dialog just took.
        dialog.setSize(width, height)
        attachedWindows.forEach { it.onWindowSizeUpdate(width, height) }
    }

    internal fun closeWindow() {
        // Runs on the Swing event thread, because callers such as the native press listener come
        // from other threads.
        SwingUtilities.invokeLater {
            // Iterates a copy, so windows that detach themselves while disposing do not alter the
            // set being walked.
            attachedWindows.toTypedArray().forEach { it.dispose() }
            // Fades out only where the display supports translucent windows; elsewhere setting
            // the opacity throws.
            if (dialog.graphicsConfiguration.device.isWindowTranslucencySupported(WindowTranslucency.TRANSLUCENT)) {
                dialog.opacity = 0.0f
            }
            dialog.isVisible = false
            // Listeners are removed before disposal so no further press or drag touches a disposed
            // dialog.
            nativeMouseListener.unlisten()
            dialog.removeMouseListener(mouseListener)
            dialog.removeMouseMotionListener(motionListener)
            removeCache(pin.pinId)
            funcPage?.removeCache()
            dialog.dispose()
        }
    }
}
