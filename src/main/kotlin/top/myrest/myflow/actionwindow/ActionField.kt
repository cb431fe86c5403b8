/*
 * Builds the action window's keyword input: ActionField holds the text, placeholder and focus
 * state and hands them to StatelessActionField, which draws the field and turns pastes, drops, key
 * presses and hotkeys into value updates. Each update it accepts goes back through
 * onActionTextChange, which emits the text-changed event, stores the text per pin in
 * actionTextCache and resizes the window by the height difference that calcHeight derives from
 * newline counts. A listener on the per-second schedule event refreshes the placeholder from a
 * show event until the next clear event. Global hooks set up here let other code read or replace
 * the keyword and trigger a placeholder refresh.
 */
package top.myrest.myflow.actionwindow

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.onExternalDrag
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import java.awt.event.KeyEvent
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionPlaceholderUpdater
import top.myrest.myflow.action.Actions
import top.myrest.myflow.clipboard.Clipboards
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.Composes
import top.myrest.myflow.enumeration.KeyCode
import top.myrest.myflow.event.ActionWindowShowEvent
import top.myrest.myflow.event.BaseEventListener
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.event.EventExtraDetail
import top.myrest.myflow.event.HotkeyEvent
import top.myrest.myflow.event.SecondScheduleEvent
import top.myrest.myflow.event.ShouldClearUIResourceEvent

/**
 * Shared empty value, used both as the initial field value and as the reset value on clear and on
 * Escape.
 */
val emptyText = TextFieldValue("")

@Composable
fun ActionField(
    pin: ActionKeywordPin,
) {
    // The requester is kept in remembered state so the one attached through modifierUpdater is the
    // same one that requestFocus uses.
    val actionFocusRequester = remember { mutableStateOf(FocusRequester()) }
    var placeholder by remember { mutableStateOf("") }
    var actionTextValue by remember { mutableStateOf(emptyText) }
    // Keyed on Unit, so the hooks and listeners are installed once when the field enters
    // composition and removed in onDispose; their lambdas write into the remembered states above.
    DisposableEffect(Unit) {
        updatePlaceholder = setUpdatePlaceholder@{
            // Focused data takes priority: its session label becomes the placeholder and no
            // provider is asked; assigning only on a change avoids needless recomposition.
            val focused = Actions.getFocusedData(actionKeywordPin.pinId)
            if (focused != null) {
                val label = focused.session.label
                if (label != placeholder) placeholder = label
                return@setUpdatePlaceholder
            }
            // A non-main scene with a placeholder bundle uses PinnedPlaceholderUpdater; otherwise
            // the current global updater is used, and when that is null the placeholder keeps its
            // last value.
            val provider = if (!actionKeywordPin.scene.isMain() && actionKeywordPin.placeholderBundleId.isNotEmpty()) {
                PinnedPlaceholderUpdater
            } else {
                ActionPlaceholderUpdater.currentUpdater
            }
            if (provider != null) {
                // A provider is asked only when its count is zero or it is a schedule updater; in
                // any other case nothing changes on this tick.
                if (provider.count == 0 || provider.isScheduleUpdater()) {
                    provider.updatePlaceholder { placeholder = it }
                }
            }
        }
        // 每秒刷新一次占位符
        val secondScheduleListener = object : BaseEventListener<SecondScheduleEvent>(SecondScheduleEvent::class.java) {
            override fun onEvent(detail: EventExtraDetail, event: SecondScheduleEvent) {
                updatePlaceholder?.invoke()
            }
        }
        getKeyword = { actionTextValue.text }
        // Sets the cached text and the field, with the cursor at the end, so "abc" gets selection
        // 3; no change event is emitted and the window is not resized here.
        setKeyword = {
            actionTextCache[actionKeywordPin.pinId] = it
            actionTextValue = TextFieldValue(it, TextRange(it.length))
        }
        // Listening starts at once and again on every show event, because the clear event below
        // stops it.
        secondScheduleListener.listen()
        val windowShowListener =
            EventBus.addSimpleListener(ActionWindowShowEvent::class.java) {
                secondScheduleListener.listen()
            }
        val windowHideListener =
            EventBus.addSimpleListener(ShouldClearUIResourceEvent::class.java) {
                // On clear the ticks stop, this pin's cached text is dropped and the field
                // empties.
                secondScheduleListener.unlisten()
                actionTextCache.remove(pin.pinId)
                actionTextValue = emptyText
            }
        onDispose {
            secondScheduleListener.unlisten()
            windowShowListener.unlisten()
            windowHideListener.unlisten()
        }
    }

    // The diff is the new value's height minus the current one; while the window is hidden the
    // whole update is dropped and the field keeps its old value.
    val onActionTextChange: (TextFieldValue, Int) -> Unit = fun(it, diff) {
        if (!AppInfo.actionWindow.isVisible) return
        // The results this change brings are sized with the field's new height.
        actionTextFieldHeight += diff
        // Comparison ignores surrounding whitespace, so "ab" to "ab " emits no event though the
        // new value is still stored.
        val oldText = actionTextValue.text.trim()
        val newText = it.text.trim()
        if (oldText != newText) {
            Composes.emitActionTextChangedEvent(pin, it.text)
        }
        // 内容保持为空时也强制发送一次
        if (it.text.isEmpty() && actionTextValue.text.isEmpty()) {
            Composes.emitActionTextChangedEvent(pin, "")
        }

        actionTextValue = it
        actionTextCache[actionKeywordPin.pinId] = it.text
        // The window frame grows or shrinks by the same diff, so adding one newline adds 30 unless
        // the height is already at its cap.
        updateHeightByDiff(diff)
    }
    val modifierUpdater = remember {
        { modifier: Modifier ->
            modifier.focusRequester(actionFocusRequester.value)
        }
    }

    // Focus is requested and then captured; any exception, such as one from a requester not yet
    // attached, is ignored.
    fun requestFocus() {
        try {
            actionFocusRequester.value.requestFocus()
            actionFocusRequester.value.captureFocus()
        } catch (ignored: Exception) {
        }
    }

    StatelessActionField(
        actionTextValue,
        placeholder,
        pin,
        onActionTextChange,
        { actionTextFieldHeight = it },
        modifierUpdater
    )
    // Runs after every successful composition, so focus is put back on the field each time it
    // recomposes.
    SideEffect(::requestFocus)
}


private fun updateHeightByDiff(heightDiff: Int) {
    if (heightDiff != 0) {
        val frame = AppInfo.actionWindow
        frame.height += heightDiff
    }
}

@OptIn(ExperimentalFoundationApi::class, ExperimentalComposeUiApi::class)
@Suppress("DEPRECATION_ERROR")
@Composable
fun StatelessActionField(
    value: TextFieldValue,
    placeholder: String,
    pin: ActionKeywordPin,
    onValueUpdate: (TextFieldValue, Int) -> Unit,
    heightUpdater: (Int) -> Unit,
    modifierUpdater: ((Modifier) -> Modifier)? = null
) {
    // 分割线的颜色
    val primaryVariant = MaterialTheme.colors.primaryVariant
    // backgroundColor
    val background = MaterialTheme.colors.background
    // 输入框光标的颜色
    val primaryColor = MaterialTheme.colors.onPrimary
    // Starts as onPrimary; it turns transparent while Up is held with results shown and returns on
    // release.
    val cursorColor = remember { mutableStateOf(primaryColor) }
    val funcPage = funcPageCache[pin.pinId]
    // 隐藏输入框
    if (funcPage?.hideActionTextField == true) {
        heightUpdater(0)
        return
    }
    // The height for the current text is reported on every composition so actionTextFieldHeight
    // follows the line count.
    val targetHeight = calcHeight(value.text)
    heightUpdater(targetHeight)
    // A new value goes up with the change it makes to the field's height.
    val updateValue = { newValue: TextFieldValue -> onValueUpdate(newValue, calcHeight(newValue.text) - targetHeight) }
    Divider(color = primaryVariant)

    var field = Modifier
        .fillMaxWidth()
        .height(targetHeight.dp)
    // 自定义额外的修改器
    modifierUpdater?.let { hook ->
        field = hook(field)
    }

    val onPaste = remember(value, onValueUpdate) {
        {
            // Clipboard text wins; file names are used only when there is no text, joined by
            // spaces, and a name with whitespace such as my file.txt is wrapped in quotes.
            val actionText = Clipboards.getText() ?: Clipboards.getFileList()?.joinToString(" ") {
                val name = it.name
                if (name.any { ch -> ch.isWhitespace() }) "\"$name\"" else name
            }
            // Nothing happens on empty or missing data; otherwise the text is added at the end
            // whatever the cursor position, and the cursor moves to the end.
            if (!actionText.isNullOrEmpty()) {
                updateValue(append(value, actionText))
            }
        }
    }
    // Paste is triggered by a double click. The text field consumes the clicks on their way back
    // out, so they are read on the way in.
    field = field.onPointerEvent(PointerEventType.Release, PointerEventPass.Initial) {
        // Only a click count of exactly 2 pastes, so a third click in the same run does not paste
        // again.
        if (it.awtEventOrNull?.clickCount == 2) onPaste()
    }
    val onDrop = remember(value, onValueUpdate) {
        { dragValue: androidx.compose.ui.ExternalDragValue ->
            val data = dragValue.dragData
            val actionText = when (data) {
                is androidx.compose.ui.DragData.FilesList -> data.readFiles().joinToString(" ") {
                    // Dropped files are quoted the same way as pasted names; drag data other than
                    // files or text adds nothing.
                    if (it.any { ch -> ch.isWhitespace() }) "\"$it\"" else it
                }
                is androidx.compose.ui.DragData.Text -> data.readText()
                else -> ""
            }
            if (actionText.isNotEmpty()) {
                updateValue(append(value, actionText))
            }
        }
    }
    field = field.onExternalDrag(onDrop = onDrop)
    field = field.onKeyEvent {
        val keyCode = it.awtEventOrNull?.keyCode
        // Handling happens on key release; returning true consumes the event, false lets it go on.
        if (it.type == KeyEventType.KeyUp) {
            if (keyCode == KeyEvent.VK_ESCAPE) {
                var escapeHandled = false
                if (value.text.isNotEmpty()) {
                    updateValue(emptyText)
                    escapeHandled = true
                } else if (Actions.getFocusedData(pin.pinId) != null) {
                    Actions.closeFocusedData(pin.pinId)
                    onValueUpdate(emptyText, 0)
                    escapeHandled = true
                }
                // False when there was neither text to clear nor data to close, so Escape reaches
                // other handlers.
                return@onKeyEvent escapeHandled
            }
            if (keyCode == KeyEvent.VK_UP && hasResult(pin)) {
                // Appending "" only moves the cursor to the end of the text; the release is not
                // consumed.
                onValueUpdate(append(value, ""), 0)
                cursorColor.value = primaryColor
            }
            return@onKeyEvent false
        }
        if (it.type == KeyEventType.KeyDown) {
            // Hides the cursor while Up is held and results exist.
            if (keyCode == KeyEvent.VK_UP && hasResult(pin)) {
                cursorColor.value = Color.Transparent
            }
        }
        false
    }

    var leading: (@Composable () -> Unit)? = null
    var trailing: (@Composable () -> Unit)? = null

    // Without focused data the pin's logo is drawn 40dp at the trailing side if a painter
    // resolves; with focused data the leading side shows its plugin logo, or its keyword as text
    // when none resolves.
    val focusedData = Actions.getFocusedData(pin.pinId)
    if (focusedData == null) {
        Composes.getPainter(pin.resolveLogo())?.let { logo ->
            trailing = {
                Image(logo, "Logo", modifier = Modifier.width(40.dp).height(40.dp))
            }
        }
    } else {
        leading = {
            val (logoUri) = Composes.resolveLogo(focusedData.pluginId, focusedData.handlerName, null)
            val logo = Composes.getPainter(logoUri)
            if (logo == null) {
                Text(text = focusedData.keyword, color = MaterialTheme.colors.onPrimary)
            } else {
                Image(logo, "Logo", modifier = Modifier.width(30.dp))
            }
        }
    }

    // Refreshed on each composition so the hotkey listener, registered only once, reads the latest
    // text and height instead of values captured when it was made.
    val lastActionTextValue = remember { mutableStateOf(value) }
    val lastHeight = remember { mutableStateOf(targetHeight) }
    lastActionTextValue.value = value
    lastHeight.value = targetHeight
    val changeLineEffect: DisposableEffectScope.() -> DisposableEffectResult = remember(onValueUpdate) {
        {
            val hotkeyEventListener = EventBus.addListener(HotkeyEvent::class.java) { _, hotkeyEvent ->
                if (lastActionTextValue.value.text.isNotBlank() && isHasFocus) {
                    val cursorAt = lastActionTextValue.value.selection.start
                    val copy = hotkeyEvent.hotkey.duplicate()
                    // The Ctrl removal short-circuits, so Shift is left in place when Ctrl was
                    // present: Shift+Enter and Ctrl+Enter leave no keys, while Ctrl+Shift+Enter
                    // keeps Shift and fails the empty check below.
                    val containsEnter = copy.removeKey(KeyCode.VC_ENTER)
                    val containsCtrlOrShift =
                        copy.removeKey(KeyCode.VC_CONTROL) || copy.removeKey(KeyCode.VC_SHIFT)

                    if (containsEnter && containsCtrlOrShift && copy.getAllKeys().isEmpty()) {
                        // The selection is replaced by a newline: "abcd" with the cursor at 2
                        // becomes "ab\ncd", cursor at 3, with a height diff of 30.
                        val start = lastActionTextValue.value.text.substring(0, cursorAt)
                        val end =
                            lastActionTextValue.value.text.substring(lastActionTextValue.value.selection.end)
                        val text = start + "\n" + end
                        onValueUpdate(
                            TextFieldValue(text, TextRange(cursorAt + 1)),
                            calcHeight(text) - lastHeight.value
                        )
                    }
                }
            }
            onDispose {
                hotkeyEventListener.unlisten()
            }
        }
    }
    // Keyed on Unit, so the listener is registered once and removed only when the field leaves
    // composition.
    DisposableEffect(Unit, changeLineEffect)
    // A change is accepted if it does not lengthen the text or differs in more than newlines; "ab"
    // to "a\nb" is dropped, so line breaks come only from the hotkey path, while deletions and
    // cursor moves always pass.
    val onValueChange = remember(value, onValueUpdate) {
        { it: TextFieldValue ->
            if (it.text.length <= value.text.length ||
                it.text.removeLine() != value.text.removeLine()
            ) {
                updateValue(it)
            }
        }
    }
    val colors = TextFieldDefaults.textFieldColors(
        backgroundColor = background,
        cursorColor = cursorColor.value,
        focusedIndicatorColor = Color.Transparent,
        unfocusedIndicatorColor = Color.Transparent
    )
    TextField(
        value,
        onValueChange,
        field,
        textStyle = TextStyle(
            color = primaryColor,
            fontSize = MaterialTheme.typography.h4.fontSize
        ),
        placeholder = {
            Text(
                text = placeholder,
                color = MaterialTheme.colors.onPrimary.copy(alpha = .3f),
                fontSize = MaterialTheme.typography.h5.fontSize
            )
        },
        leadingIcon = leading,
        trailingIcon = trailing,
        keyboardOptions = KeyboardOptions(autoCorrect = false),
        colors = colors,
    )
}

/**
 * actionHeight plus 30 per newline, capped at 360; two newlines give actionHeight + 60, and
 * further lines stop growing the field once the cap is reached.
 */
private fun calcHeight(text: String): Int {
    val lineCount = text.count { it == '\n' }
    return minOf(actionHeight + 30 * lineCount, 60 * 6)
}

/**
 * The cursor always lands at the end of the combined text.
 */
private fun append(value: TextFieldValue, text: String): TextFieldValue {
    val final = value.text + text
    return TextFieldValue(final, selection = TextRange(final.length))
}

/**
 * Used only to compare two texts while ignoring their newlines.
 */
private fun String.removeLine(): String {
    return this.filter { it != '\n' }
}
