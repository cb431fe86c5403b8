package top.myrest.myflow.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import top.myrest.myflow.event.AppEvent
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.language.LanguageBundle

/**
 * Holds the icon size and the wrappers a caller puts around each toolbar icon.
 */
data class ActionToolbar(
    val iconSize: Dp,
    val hoverable: @Composable (content: @Composable BoxScope.() -> Unit) -> Unit,
    val hoverableWithTooltip: @Composable (text: String, content: @Composable BoxScope.() -> Unit) -> Unit
) {

    /**
     * Sent when a toolbar toggle changes: [key] names the toggle, [checked] is its new state.
     */
    class ToolbarToggleEvent(val key: String, val checked: Boolean) : AppEvent {
        companion object {
            const val KEY_HELPER_OPEN = "helper-open"
        }
    }

    /**
     * Bundle key of the state text a toolbar reports, shown after the toolbars while not empty.
     */
    val text: MutableState<String> = mutableStateOf("")

    fun setText(text: String) {
        this.text.value = text
    }

    /**
     * Set when a toolbar asks that the slot after it take no width.
     */
    val zeroWidth: MutableState<Boolean> = mutableStateOf(false)

    fun setZeroWidth() {
        zeroWidth.value = true
    }

    /**
     * The state text set by [setText], in the app's language.
     */
    @Composable
    fun StateText() {
        if (text.value.isNotEmpty()) {
            Text(LanguageBundle.getBy("top.myrest.myflow.builtin", text.value), color = MaterialTheme.colors.onSecondary, fontSize = MaterialTheme.typography.subtitle1.fontSize)
        }
    }

    /**
     * Keeps the on/off state of the toggle named [toggleKey] (off at first) and hands it to
     * [content] with a setter; each change is sent as a [ToolbarToggleEvent].
     */
    @Composable
    fun Toggle(
        icon: String,
        toggleKey: String,
        padding: PaddingValues,
        content: @Composable (checked: Boolean, onCheckChanged: (Boolean) -> Unit) -> Unit,
    ) {
        var checked by remember(toggleKey) { mutableStateOf(false) }
        Box(Modifier.padding(padding)) {
            content(checked) {
                checked = it
                EventBus.emit(ToolbarToggleEvent(toggleKey, it))
            }
        }
    }

    /**
     * A clickable toolbar icon with [text] as its tooltip; the text itself is shown when the icon
     * cannot be read.
     */
    @Composable
    fun Button(icon: String, text: String, padding: PaddingValues, onClick: () -> Unit) {
        val painter = remember(icon) { Composes.getPainter(icon) }
        Box(Modifier.padding(padding).clickable(onClick = onClick)) {
            hoverableWithTooltip(text) {
                if (painter != null) {
                    Image(painter, text, Modifier.size(iconSize))
                } else {
                    Text(text, color = MaterialTheme.colors.onSecondary, fontSize = MaterialTheme.typography.subtitle1.fontSize)
                }
            }
        }
    }
}
