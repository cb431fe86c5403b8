/*
 * Wraps content in a box that tracks pointer hover and can sit inside a delayed tooltip area.
 */
package top.myrest.myflow.component

import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A box that takes [hoverColor] as background while the pointer is over it, and shows [tooltip]
 * when one is given. The content gets whether it is hovered.
 */
@Composable
fun MyHoverable(
    tooltip: String? = null,
    modifier: Modifier = Modifier,
    background: Color = Color.Transparent,
    hoverColor: Color = MaterialTheme.colors.secondaryVariant,
    cornerRadius: Dp = 0.dp,
    padding: Dp = 0.dp,
    contentAlignment: Alignment = Alignment.TopStart,
    hoverAreaAlignment: Alignment = contentAlignment,
    content: @Composable BoxScope.(hovered: Boolean) -> Unit,
) {
    // Starts false and changes only on pointer enter and exit events.
    var hovered by remember { mutableStateOf(false) }
    // Built once as a lambda, so both branches show the same box. The modifier clips before
    // painting the background, so the hover colour follows the rounded corners, and padding comes
    // last, so the padded area also counts as hovered; content is aligned by hoverAreaAlignment.
    val box: @Composable () -> Unit = {
        Box(
            modifier = modifier
                .clip(RoundedCornerShape(cornerRadius))
                .background(if (hovered) hoverColor else background)
                .onPointerEvent(PointerEventType.Enter) { hovered = true }
                .onPointerEvent(PointerEventType.Exit) { hovered = false }
                .padding(padding),
            contentAlignment = hoverAreaAlignment,
        ) {
            // The content gets the same flag that picks the background, so it can restyle itself
            // on hover.
            content(hovered)
        }
    }
    // A null or empty tooltip skips TooltipArea entirely.
    if (tooltip.isNullOrEmpty()) {
        box()
    } else {
        // The tooltip appears after the pointer has rested for 600 ms.
        TooltipArea(
            tooltip = {
                Surface(shape = RoundedCornerShape(4.dp), color = MaterialTheme.colors.secondary, elevation = 4.dp) {
                    Text(tooltip, Modifier.padding(6.dp), color = MaterialTheme.colors.onSecondary, fontSize = MaterialTheme.typography.subtitle1.fontSize)
                }
            },
            delayMillis = 600,
        ) {
            box()
        }
    }
}
