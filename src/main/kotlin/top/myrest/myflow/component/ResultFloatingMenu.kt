/*
 * Renders a result's callbacks as a strip of buttons pinned to the right of a Box, on a rounded
 * secondary-coloured background. A click emits an ActionResultShouldExecuteEvent on EventBus
 * carrying the pin, the result and the callback's index, and can then emit the pin's action text
 * event. Each callback is shown as a tinted icon, as an image, or as its label, depending on what
 * its icon turns out to be.
 */
package top.myrest.myflow.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.event.ActionResultShouldExecuteEvent
import top.myrest.myflow.event.EventBus

/**
 * The callbacks of [result] as a row of buttons at the right of the box; a click runs that
 * callback. With [reloadResultWhileShowing] the pin's results are queried again after it.
 */
@Composable
fun BoxScope.ResultFloatingMenu(
    pin: ActionKeywordPin,
    modifier: Modifier,
    result: ActionResult,
    cornerRadius: Dp,
    reloadResultWhileShowing: Boolean = false,
) {
    Row(
        modifier = modifier
            .align(Alignment.CenterEnd)
            .clip(RoundedCornerShape(cornerRadius))
            .background(MaterialTheme.colors.secondary)
            .padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The event carries the callback's position in result.callbacks rather than the callback
        // itself, so index 0 means the first callback as listed here.
        result.callbacks.forEachIndexed { idx, callback ->
            val onClick = {
                EventBus.emit(ActionResultShouldExecuteEvent(pin, result, idx))
                if (reloadResultWhileShowing) {
                    // This is emitted only after the execute event has been posted.
                    Composes.emitActionTextChangedEvent(pin)
                }
            }
            val itemModifier = Modifier.padding(horizontal = 4.dp).clickable(onClick = onClick)
            // A String icon is first turned into a painter by Composes.getPainter. The result, or
            // a non-String icon, is then matched by type: an ImageVector is drawn tinted with
            // onSecondary and a Painter is drawn untinted. Anything else, null included, falls
            // back to the label shown as one line of text.
            when (val icon = if (callback.icon is String) Composes.getPainter(callback.icon) else callback.icon) {
                is ImageVector -> Icon(icon, callback.label, itemModifier.size(16.dp), MaterialTheme.colors.onSecondary)
                is Painter -> Image(icon, callback.label, itemModifier.size(16.dp))
                else -> Text(
                    callback.label,
                    itemModifier,
                    color = MaterialTheme.colors.onSecondary,
                    fontSize = MaterialTheme.typography.subtitle1.fontSize,
                    maxLines = 1,
                )
            }
        }
    }
}
