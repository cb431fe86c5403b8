/*
 * Keeps one launcher dialog and runs its show and hide cycle. showWindow places and raises the
 * dialog, records when it was shown, tells attached windows its new range, starts the global mouse
 * listener and emits a show event; hideWindow stops the listener and emits a hide event. While the
 * dialog is shown, a native press outside its range hides it through mouseListener, unless the
 * provider's state is pinned. Size changes made through width and height are passed on to every
 * attached window, and the file chooser pauses outside-press handling while it is open.
 */
package top.myrest.myflow.component

import androidx.compose.ui.awt.ComposeDialog
import androidx.compose.ui.res.painterResource
import java.awt.FileDialog
import java.awt.Image
import java.awt.Point
import java.io.File
import java.io.FilenameFilter
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicLong
import javax.swing.SwingUtilities
import org.slf4j.LoggerFactory
import top.myrest.myflow.enumeration.ActionWindowHideWay
import top.myrest.myflow.event.ActionWindowHideEvent
import top.myrest.myflow.event.ActionWindowShowEvent
import top.myrest.myflow.event.BaseEventListener
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.event.EventExtraDetail
import top.myrest.myflow.event.NativeMousePressedEvent
import top.myrest.myflow.util.RectangleRange
import top.myrest.myflow.util.Screens
import top.myrest.myflow.util.toRange

/**
 * The launcher window: an undecorated, always-on-top dialog showing the content of the action
 * window provider. [initHeight] is added below the tab bar and the action field.
 */
class ActionWindow(initWidth: Int, val initHeight: Int) : MyWindow {

    private val log = LoggerFactory.getLogger(ActionWindow::class.java)

    val dialog = ComposeDialog()

    /**
     * Set semantics ignore a window attached twice, and the copy-on-write set lets showWindow and
     * updateSize iterate while windows attach or detach without a concurrent modification error.
     */
    private val attachedWindows = CopyOnWriteArraySet<AttachedWindow>()

    /**
     * Stays 0 until the first show, so isShowedAtMomentAgo is false before then.
     */
    private val shownAt = AtomicLong(0)

    /**
     * While listening, a press outside the window hides it, unless the window is pinned.
     */
    val mouseListener = object : BaseEventListener<NativeMousePressedEvent>(NativeMousePressedEvent::class.java) {
        override fun onEvent(detail: EventExtraDetail, event: NativeMousePressedEvent) {
            // A press inside the dialog, or any press while it is hidden, never hides it.
            if (!isVisible || getRange().contains(event.point)) {
                return
            }
            if (Composes.actionWindowProvider?.state?.isPinned() == true) {
                return
            }
            // The hide is queued on the Swing event thread, where the dialog's visibility is
            // changed.
            SwingUtilities.invokeLater { hideWindow(ActionWindowHideWay.LOST_FOCUS) }
        }
    }

    /**
     * Setting width or height goes through updateSize, so attached windows follow the new size.
     */
    var width: Int
        get() = dialog.width
        set(value) = updateSize(value, dialog.height)

    var height: Int
        get() = dialog.height
        set(value) = updateSize(dialog.width, value)

    val isVisible: Boolean
        get() = dialog.isVisible

    val location: Point
        get() = dialog.location

    val background: java.awt.Color
        get() = dialog.background

    val iconImages: List<Image>
        get() = dialog.iconImages

    init {
        // The title is how the platform code finds this window among the desktop windows.
        dialog.title = "RunFlow"
        dialog.isUndecorated = true
        dialog.isAlwaysOnTop = true
        dialog.setSize(initWidth, initHeight)
        dialog.setContent {
            MyMaterialTheme {
                Composes.actionWindowProvider?.actionWindowContent?.invoke(this, painterResource("logo.png"))
            }
        }
    }

    /**
     * Shows the window in the upper part of the screen under the mouse, and focuses it.
     */
    fun showWindow() {
        val range = Screens.currScreenRange
        // The window is centred horizontally with its top edge a fifth of the way down the current
        // screen; e.g. a 1920x1080 screen at 0,0 with an 800 wide window gives 560, 216.
        dialog.setLocation(range.startX + (range.rWidth - width) / 2, range.startY + range.rHeight / 5)
        dialog.isVisible = true
        // Stamped as soon as the dialog is visible, so isShowedAtMomentAgo measures from the show
        // itself.
        shownAt.set(System.currentTimeMillis())
        requestFocus()
        // Attached windows get the range after the move, so they line up with the new location.
        attachedWindows.forEach { it.onWindowLocationUpdate(getRange()) }
        // Listening starts only once the dialog is visible.
        mouseListener.listen()
        EventBus.emit(ActionWindowShowEvent())
    }

    fun hideWindow(way: ActionWindowHideWay) {
        log.debug("hide action window: {}", way)
        // Stops listening first, so no further press can queue another hide.
        mouseListener.unlisten()
        dialog.isVisible = false
        EventBus.emit(ActionWindowHideEvent())
    }

    /**
     * Whether the window was shown less than 300 ms ago, so the keys that showed it can be told
     * from the keys typed into it.
     */
    fun isShowedAtMomentAgo(): Boolean = System.currentTimeMillis() - shownAt.get() < 300

    /**
     * Lets the user pick files; an empty list when the dialog is cancelled. The dialog goes with the
     * window, so presses outside the window leave it shown while the dialog is open.
     */
    fun showFileChooser(multiple: Boolean = false, filter: FilenameFilter? = null): List<File> {
        val fileDialog = FileDialog(dialog)
        fileDialog.isMultipleMode = multiple
        if (filter != null) {
            fileDialog.filenameFilter = filter
        }
        // The file dialog lies outside the window's range, so without this pause clicks in it
        // would hide the window.
        mouseListener.unlisten()
        try {
            // FileDialog is modal, so this call blocks until the user picks or cancels.
            fileDialog.isVisible = true
        } finally {
            // Listening resumes only if the window is still shown, and this also happens when the
            // dialog throws.
            if (isVisible) mouseListener.listen()
        }
        // FileDialog.files is empty on cancel, which gives an empty list.
        return fileDialog.files.toList()
    }

    /**
     * A hidden dialog never counts as focused.
     */
    override fun hasFocused(): Boolean = dialog.isVisible && dialog.isFocused

    override fun requestFocus() {
        // toFront runs first, so the dialog is raised above other windows before it takes focus.
        dialog.toFront()
        dialog.requestFocus()
    }

    override fun attachWindow(window: AttachedWindow) {
        attachedWindows.add(window)
    }

    override fun detachWindow(window: AttachedWindow) {
        attachedWindows.remove(window)
    }

    override fun getRange(): RectangleRange = dialog.toRange()

    private fun updateSize(width: Int, height: Int) {
        dialog.setSize(width, height)
        // Attached windows get the requested size rather than a fresh read of the dialog's size.
        attachedWindows.forEach { it.onWindowSizeUpdate(width, height) }
    }
}
