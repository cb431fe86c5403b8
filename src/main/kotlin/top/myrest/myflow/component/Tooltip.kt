/*
 * Wraps content in Compose Desktop's TooltipArea. After the pointer has rested on it for 300 ms,
 * the caller's tooltip appears on a rounded, elevated surface in the secondary colour. The default
 * content is a small help icon, so callers can pass just the tooltip.
 */
package top.myrest.myflow.component

import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shows tooltip while the mouse rests on content (by default a help icon).
 */
@Composable
fun Tooltip(
    tooltip: @Composable () -> Unit,
    content: @Composable () -> Unit = {
        Icon(Icons.Outlined.HelpOutline, "Help", Modifier.size(16.dp), MaterialTheme.colors.onPrimary)
    },
) {
    TooltipArea(
        tooltip = {
            Surface(shape = RoundedCornerShape(4.dp), color = MaterialTheme.colors.secondary, elevation = 4.dp) {
                // The padding keeps tooltip content away from the rounded edge of the surface.
                Box(Modifier.padding(6.dp)) {
                    tooltip()
                }
            }
        },
        delayMillis = 300,
    ) {
        content()
    }
}
