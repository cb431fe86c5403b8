/*
 * Builds the clipboard keyword's toolbar, made of toggle icons for content type and sort order, a
 * refresh icon and a date-range dropdown, and turns its state into string arguments. The atomic
 * fields hold the state that the composable UI and toArgs share. Each click updates the local
 * Compose state, writes the atomic and then emits an action-text-changed event for the pin. toArgs
 * reads the atomics when it is called, so its arguments reflect the most recent clicks.
 */
package top.myrest.myflow.clipboard

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.onClick
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.ContentPasteOff
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.FolderOff
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.ImageNotSupported
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.TrendingDown
import androidx.compose.material.icons.outlined.TrendingUp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.fasterxml.jackson.annotation.JsonIgnore

import java.util.EnumMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.ActionKeywordToolbar
import top.myrest.myflow.component.ActionToolbar
import top.myrest.myflow.component.Composes
import top.myrest.myflow.component.MyDropdownMenu
import top.myrest.myflow.enumeration.ActionArgType
import top.myrest.myflow.enumeration.ClipboardContentType
import top.myrest.myflow.util.DateFormats

/**
 * Toolbar for the clipboard action keyword
 */
internal class ClipboardToolbar : ActionKeywordToolbar {

    /**
     * Clipboard content types including text, image and file
     */
    private val types = EnumMap<ClipboardContentType, BooleanIcon>(ClipboardContentType::class.java)

    /**
     * Order to sort the results
     */
    val descOrder = BooleanIcon(AtomicBoolean(true), Icons.Outlined.TrendingUp, Icons.Outlined.TrendingDown)

    /**
     * Date range to limit the clipboard content
     */
    val dateRange = AtomicReference("")

    /**
     * TEXT starts enabled, while FILE and IMAGE start disabled. EnumMap iterates in the enum's
     * declaration order, not insertion order, so that order decides both the icon order and the
     * argument order.
     */
    init {
        this.types.put(ClipboardContentType.TEXT, BooleanIcon(AtomicBoolean(true), Icons.Outlined.ContentPaste, Icons.Outlined.ContentPasteOff, AppInfo.currLanguageBundle.shared.text))
        this.types.put(ClipboardContentType.FILE, BooleanIcon(AtomicBoolean(false), Icons.Outlined.Folder, Icons.Outlined.FolderOff, AppInfo.currLanguageBundle.shared.file))
        this.types.put(ClipboardContentType.IMAGE, BooleanIcon(AtomicBoolean(false), Icons.Outlined.Image, Icons.Outlined.ImageNotSupported, AppInfo.currLanguageBundle.shared.image))
    }

    /**
     * Keeps the composable lambda out of Jackson serialization of this toolbar.
     */
    @JsonIgnore
    override val toolbar: @Composable (ActionKeywordPin, ActionToolbar) -> Unit = { pin, it ->
        LaunchedEffect(Unit) { Composes.emitActionTextChangedEvent(pin) }

        // Refresh icon
        it.hoverable {
            // Refresh changes no state and only re-emits the event for the pin.
            Icon(Icons.Outlined.Refresh, "Refresh", Modifier.height(it.iconSize).width(it.iconSize).onClick {
                Composes.emitActionTextChangedEvent(pin)
            }, MaterialTheme.colors.onSecondary)
        }

        // Content Type Icons
        this.types.forEach { (type, value) ->
            it.hoverableWithTooltip(value.tooltip) {
                // Seeded from the shared atomic, so a freshly composed icon shows the stored
                // toggle rather than a fixed default.
                var on by Composes.remember(pin.pinId, type.name) { mutableStateOf(value.on.get()) }
                val vector = if (on) value.onIcon else value.offIcon

                Icon(vector, type.name, Modifier.height(it.iconSize).width(it.iconSize).onClick {
                    // The atomic is set before the event is emitted, so anything that reads toArgs
                    // after the event sees the new value.
                    on = !on
                    value.on.set(on)
                    Composes.emitActionTextChangedEvent(pin)
                }, MaterialTheme.colors.onSecondary)
            }
        }

        // Sort order toggle icon
        it.hoverable {
            // Same pattern as the type toggles: the Compose state drives the icon, and the atomic
            // drives the "sort:" argument.
            var desc by Composes.remember(pin.pinId) { mutableStateOf(this@ClipboardToolbar.descOrder.on.get()) }
            val vector = if (desc) this@ClipboardToolbar.descOrder.onIcon else this@ClipboardToolbar.descOrder.offIcon

            Icon(vector, "Trending", Modifier.height(it.iconSize).width(it.iconSize).onClick {
                desc = !desc
                this@ClipboardToolbar.descOrder.on.set(desc)
                Composes.emitActionTextChangedEvent(pin)
            }, MaterialTheme.colors.onSecondary)
        }

        // Date range
        it.hoverable {
            // Plain remember, so the menu's open flag is not kept with the pin-keyed state, and
            // the title starts at the "unlimited" label.
            var showContextMenu: Boolean by remember { mutableStateOf(false) }
            var title: String by Composes.remember(pin.pinId) { mutableStateOf(AppInfo.currLanguageBundle.phrase.unlimited) }

            Row(Modifier.onClick { showContextMenu = !showContextMenu }, verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.DateRange, "Date", Modifier.height(it.iconSize).width(it.iconSize), MaterialTheme.colors.onSecondary)
                Spacer(Modifier.width(2.dp))
                Text(title, color = MaterialTheme.colors.onSecondary, fontSize = MaterialTheme.typography.subtitle1.fontSize, fontWeight = FontWeight.Bold)
            }

            if (showContextMenu) {
                // The choices depend on the current sort order: descending uses timeAgoFormatMap
                // and ascending uses timeLastFormatMap. Keys are the menu labels, and values are
                // functions that produce the range string when picked.
                val map = if (this@ClipboardToolbar.descOrder.on.get()) DateFormats.timeAgoFormatMap else DateFormats.timeLastFormatMap
                val list = map.keys.toList()

                MyDropdownMenu(list, onDismissRequest = { showContextMenu = false }) { _, v ->
                    title = v
                    showContextMenu = false
                    // If the label is missing from the map or its function returns null, the range
                    // becomes an empty string.
                    dateRange.set(map[v]?.invoke() ?: "")
                    Composes.emitActionTextChangedEvent(pin)
                }
            }
        }
    }

    /**
     * Produces one argument per content type, then the sort order, then the date range. With the
     * defaults this gives "type:TEXT", "off:FILE" and "off:IMAGE" in enum order, then "sort:desc",
     * then "ct:" followed by the current range.
     */
    override fun toArgs(): List<ActionParam.Arg> {
        val typeArgs = this.types.map { if (it.value.on.get()) "type:" + it.key else "off:" + it.key }
        val args = typeArgs.map { ActionParam.Arg(it, ActionArgType.STRING) }.toMutableList()
        args.add(ActionParam.Arg("sort:" + (if (this.descOrder.on.get()) "desc" else "asc"), ActionArgType.STRING))
        // The template calls AtomicReference.toString, which yields the held string value.
        args.add(ActionParam.Arg("ct:$dateRange", ActionArgType.STRING))

        return args
    }

    /**
     * The mutable flag lives in the AtomicBoolean, so the data class itself is never replaced. The
     * tooltip defaults to empty, which is what descOrder uses.
     */
    data class BooleanIcon(val on: AtomicBoolean, val onIcon: ImageVector, val offIcon: ImageVector, val tooltip: String = "")
}
