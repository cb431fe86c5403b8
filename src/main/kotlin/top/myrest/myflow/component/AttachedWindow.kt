/*
 * Keeps an undecorated, always-on-top, non-focusable Compose dialog placed against one side or
 * corner of a host MyWindow. The host comes from the action window provider for pinId, or else
 * from the global action window. attach registers this window with the host and then shows it.
 * showWindow makes the dialog visible first, because the size and location updates do nothing
 * while it is hidden; it then places the dialog from the host's current range. dispose detaches
 * from the host before hiding the dialog and releasing it.
 */
package top.myrest.myflow.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.awt.ComposeDialog
import androidx.compose.ui.window.DialogWindowScope
import java.awt.GraphicsDevice.WindowTranslucency
import top.myrest.myflow.AppInfo
import top.myrest.myflow.enumeration.CornerType
import top.myrest.myflow.util.RectangleRange
import top.myrest.myflow.util.toRange

open class AttachedWindow(
    val pinId: String,
    val location: CornerType,
    protected val initWidth: Int?,
    protected val initHeight: Int?,
    protected val xOffset: Int = 0,
    protected val yOffset: Int = 0,
) {
    protected val dialog: ComposeDialog = ComposeDialog()

    /**
     * Falls back to the global action window when there is no provider or it returns null.
     */
    protected val window: MyWindow =
        Composes.actionWindowProvider?.getWindow(pinId)
            ?: AppInfo.actionWindow

    val range: RectangleRange
        get() = dialog.toRange()

    var isVisible: Boolean
        get() = dialog.isVisible
        set(value) {
            dialog.isVisible = value
        }

    init {
        dialog.background = AppInfo.actionWindow.background
        dialog.isUndecorated = true
        dialog.isAlwaysOnTop = true
        dialog.isFocusable = false
        dialog.setIconImage(AppInfo.actionWindow.iconImages.firstOrNull())
        val range = window.getRange()
        // The size falls back to the host's width and height when none is given; it is set only
        // here.
        val width = initWidth ?: range.rWidth
        val height = initHeight ?: range.rHeight
        dialog.setSize(width, height)
    }

    fun setContent(content: @Composable DialogWindowScope.() -> Unit) {
        dialog.setContent(content)
    }

    open fun attach() {
        window.attachWindow(this)
        showWindow()
    }

    open fun showWindow() {
        // Visibility must come first, because both update methods return early while the dialog is
        // hidden.
        dialog.isVisible = true
        val range = window.getRange()
        onWindowSizeUpdate(range.rWidth, range.rHeight)
        // The dialog cannot take focus, so focus is handed back to the host.
        window.requestFocus()
    }

    open fun onWindowSizeUpdate(width: Int, height: Int) {
        if (dialog.isVisible) {
            onWindowLocationUpdate(window.getRange())
        }
    }

    /**
     * Places the dialog outside the host's edge, then adds the offsets. For example, with the host
     * at (100,200) sized 400x300, a 150x80 dialog and zero offsets, LEFT_TOP gives (-50,120) and
     * RIGHT_SIDE gives (500,200). Other CornerType values leave the location unchanged.
     */
    open fun onWindowLocationUpdate(range: RectangleRange) {
        if (dialog.isVisible) {
            val x = range.startX
            val y = range.startY
            when (location) {
                CornerType.LEFT_TOP -> {
                    dialog.setLocation(x - dialog.width + xOffset, y - dialog.height + yOffset)
                }

                CornerType.TOP_LINE -> {
                    dialog.setLocation(x + xOffset, y - dialog.height + yOffset)
                }

                CornerType.RIGHT_TOP -> {
                    dialog.setLocation(x + range.rWidth + xOffset, y - dialog.height + yOffset)
                }

                CornerType.RIGHT_SIDE -> {
                    dialog.setLocation(x + range.rWidth + xOffset, y + yOffset)
                }

                CornerType.RIGHT_BOTTOM -> {
                    dialog.setLocation(x + range.rWidth + xOffset, y + range.rHeight + yOffset)
                }

                CornerType.BOTTOM_LINE -> {
                    dialog.setLocation(x + xOffset, y + range.rHeight + yOffset)
                }

                CornerType.LEFT_BOTTOM -> {
                    dialog.setLocation(x - dialog.width + xOffset, y + range.rHeight + yOffset)
                }

                CornerType.LEFT_SIDE -> {
                    dialog.setLocation(x - dialog.width + xOffset, y + yOffset)
                }

                else -> {}
            }
        }
    }

    open fun dispose() {
        window.detachWindow(this)
        // Opacity is set to zero only where translucency is supported, because AWT rejects
        // setOpacity on devices that lack it.
        if (dialog.graphicsConfiguration.device.isWindowTranslucencySupported(WindowTranslucency.TRANSLUCENT)) {
            dialog.opacity = 0f
        }
        dialog.isVisible = false
        dialog.dispose()
    }

}
