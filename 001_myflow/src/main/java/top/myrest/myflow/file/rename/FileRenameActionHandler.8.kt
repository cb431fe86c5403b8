package top.myrest.myflow.file.rename

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.onClick
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.dp
import top.myrest.myflow.component.MyHoverable

@Composable
private fun ClosableContent(
    onCloseRequest: () -> Unit,
    content: @Composable () -> Unit
) {
    // Starts hidden, and the remembered flag resets whenever this leaves composition.
    var showClose by remember { mutableStateOf(false) }

    // The close icon is only shown while the pointer is over the row
    val localModifier = Modifier
        .onPointerEvent(PointerEventType.Enter) { showClose = true }
        .onPointerEvent(PointerEventType.Exit) { showClose = false }

    Row(
        modifier = localModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is placed before the content in a start-arranged row, so showing or hiding it
        // shifts the content sideways by the icon's width.
        if (showClose) {
            MyHoverable(background = MaterialTheme.colors.secondaryVariant) {
                // Only the 14 by 14 dp icon triggers onCloseRequest, so a click elsewhere in the
                // row never removes anything.
                Icon(
                    imageVector = Icons.Outlined.Close,
                    contentDescription = "Remove",
                    modifier = Modifier
                        .height(14.dp)
                        .width(14.dp)
                        .onClick { onCloseRequest() },
                    tint = MaterialTheme.colors.onSecondary
                )
            }
        }

        content()
    }
}
