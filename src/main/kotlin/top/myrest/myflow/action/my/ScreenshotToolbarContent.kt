/*
 * Provides the toolbar's screenshot button as a composable lambda. It draws a square outlined icon
 * inside the toolbar's hover wrapper. A click emits ShouldCaptureScreenShotEvent, which asks to
 * hide the action window unless it is pinned; listeners of that event do the capture.
 */
package top.myrest.myflow.action.my

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.onClick
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ScreenshotMonitor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.ActionToolbar
import top.myrest.myflow.component.Composes
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.event.ShouldCaptureScreenShotEvent

/**
 * A singleton holding the lambda, so every toolbar shares one instance of it.
 */
object ScreenshotToolbarContent{

    /**
     * The keyword pin argument is ignored; only the toolbar supplies hover handling and icon size.
     */
    val screenshot: @Composable (ActionKeywordPin, ActionToolbar) -> Unit = { _, actionToolbar ->
        actionToolbar.hoverable(
            {
                // Width and height both come from iconSize, so the icon stays square. A click
                // emits an event and captures nothing itself.
                Icon(
                    Icons.Outlined.ScreenshotMonitor,
                    contentDescription = "Screenshot",
                    modifier = Modifier
                        .height(actionToolbar.iconSize)
                        .width(actionToolbar.iconSize)
                        .onClick {
                            // A missing window provider or state counts as unpinned, so
                            // hideActionWindow is then true.
                            val isPinned = Composes.actionWindowProvider?.state?.isPinned() ?: false
                            // only set when the action window is not pinned
                            EventBus.emit(
                                ShouldCaptureScreenShotEvent(
                                    hideActionWindow = !isPinned
                                )
                            )
                        },
                    tint = MaterialTheme.colors.onSecondary
                )
            }
        )
    }
}
