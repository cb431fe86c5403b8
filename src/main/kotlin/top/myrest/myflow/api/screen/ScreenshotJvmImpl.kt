/*
 * Shows a borderless, transparent, always-on-top dialog over the screen so the user can drag out a
 * rectangle, then grabs that screen area, puts it on the clipboard and hands it to the dispatcher
 * along with the request event. startCapture stores the event and opens the panel on the Swing
 * thread. The Compose content tracks the drag, and releasing the button schedules the grab on a
 * background task that calls complete. Releasing Escape ends the session through complete with no
 * image. On macOS a mouse-move listener moves the panel to whichever screen the pointer is on, but
 * only while no drag is under way, which the shared capturing flag records.
 */
package top.myrest.myflow.api.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeDialog
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.dp
import cn.hutool.core.swing.RobotUtil
import cn.hutool.core.thread.ThreadUtil
import java.awt.Dimension
import java.awt.Image
import java.awt.MouseInfo
import java.awt.Point
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.swing.SwingUtilities
import kotlin.math.max
import kotlin.math.min
import top.myrest.myflow.clipboard.Clipboards
import top.myrest.myflow.component.MyMaterialTheme
import top.myrest.myflow.enumeration.KeyCode
import top.myrest.myflow.event.BaseEventListener
import top.myrest.myflow.event.EventExtraDetail
import top.myrest.myflow.event.NativeKeyReleasedEvent
import top.myrest.myflow.event.NativeMouseMovedEvent
import top.myrest.myflow.event.ShouldCaptureScreenShotEvent
import top.myrest.myflow.util.AsyncTasks
import top.myrest.myflow.util.Platforms
import top.myrest.myflow.util.RectangleRange
import top.myrest.myflow.util.Screens
import top.myrest.myflow.util.emptyPoint

class ScreenshotJvmImpl : Screenshot {

    /**
     * Backed by an atomic because the drag handlers, the mouse-move listener and complete, which
     * the background grab task calls, all read or write it.
     */
    private val capturingRef = AtomicBoolean(false)
    /**
     * True from the first drag movement until complete; while true, updateLocation refuses to move
     * the panel.
     */
    private var capturing: Boolean
        get() = capturingRef.get()
        set(value) {
            capturingRef.set(value)
        }
    // Made on first use, on the UI thread: a Compose dialog can't be made on the event thread.
    private val panel by lazy { ComposeDialog() }

    /**
     * Guards complete so that only the first caller, whether Escape or the grab task, takes
     * effect.
     */
    private val completed = AtomicBoolean(false)

    /**
     * Set by startCapture before the panel opens and passed on by complete; complete running
     * before any startCapture would throw, because the property is still uninitialised.
     */
    private lateinit var event: ShouldCaptureScreenShotEvent

    /**
     * Only stores the request and queues the panel setup onto the Swing event thread, then returns
     * at once.
     */
    override fun startCapture(event: ShouldCaptureScreenShotEvent) {
        this.event = event
        SwingUtilities.invokeLater {
            showCapturePanel()
        }
    }

    private fun showCapturePanel() {
        panel.isUndecorated = true
        panel.isAlwaysOnTop = true
        panel.isTransparent = true

        // capture exit key listener
        keyListener.listen()

        // On macOS the panel covers only the pointer's current screen and follows it through
        // locationUpdater; elsewhere one panel spans the combined range of all screens.
        val range = if (Platforms.currPlatform.isMac()) {
            // 监听位置更新
            locationUpdater.listen()
            Screens.currScreenRange
        } else {
            Screens.screensRange
        }

        // 设置内容
        panel.setContent { MyMaterialTheme { CaptureBox() } }

        // 更新面板位置
        panel.updateLocation(range)

        panel.isVisible = true
    }

    /**
     * Ends a session by stopping both listeners, hiding the panel and clearing capturing so that
     * the next updateLocation is not refused. It then forwards the image, which is null when
     * Escape cancelled.
     */
    internal fun ComposeDialog.complete(image: Image?) {
        // Escape during the delay before the grab would complete a second time.
        if (!completed.compareAndSet(false, true)) return
        keyListener.unlisten()
        if (Platforms.currPlatform.isMac()) {
            locationUpdater.unlisten()
        }
        isVisible = false
        // Each capture makes its own panel, so it is released rather than kept hidden.
        SwingUtilities.invokeLater { dispose() }
        capturing = false
        ScreenshotDispatcher.completeCapture(image, event)
    }

    private val locationUpdater = object : BaseEventListener<NativeMouseMovedEvent>(NativeMouseMovedEvent::class.java) {
        private val previousRef = AtomicReference<RectangleRange?>(null)
        @Synchronized
        override fun onEvent(detail: EventExtraDetail, event: NativeMouseMovedEvent) {
            val range = Screens.currScreenRange
            // Skips repeat work while the pointer stays on one screen. When updateLocation refuses
            // because a drag is active, the range is not recorded, so the next move after the drag
            // tries again.
            if (previousRef.get() == range) return
            // 仅在未截图时更新位置，更新成功后记录范围
            if (panel.updateLocation(range)) {
                previousRef.set(range)
            }
        }
    }

    private val keyListener = object : BaseEventListener<NativeKeyReleasedEvent>(NativeKeyReleasedEvent::class.java) {
        override fun onEvent(detail: EventExtraDetail, event: NativeKeyReleasedEvent) {
            // Reacts to key release, not press, and only to Escape; any other key is ignored.
            if (KeyCode.VC_ESCAPE.eq(event.keyCode)) {
                panel.complete(null)
            }
        }
    }

    /**
     * Returns false without touching the dialog while a drag is in progress, so the panel can't
     * jump screens under the user's selection; otherwise it sizes the panel, places it at the
     * range's top-left and returns true.
     */
    private fun ComposeDialog.updateLocation(range: RectangleRange): Boolean {
        if (capturing) return false
        size = Dimension(range.rWidth, range.rHeight)
        location = Point(range.startX, range.startY)
        return true
    }

    @Composable
    private fun CaptureBox() {
        // point1 and point2 are panel-local AWT coordinates used to draw the frame; shotPoint1 and
        // shotPoint2 are screen coordinates from MouseInfo used for the grab, so the two pairs
        // differ by the panel's location.
        val point1 = remember { mutableStateOf(emptyPoint()) }
        val point2 = remember { mutableStateOf(emptyPoint()) }
        val shotPoint1 = remember { mutableStateOf(emptyPoint()) }
        val shotPoint2 = remember { mutableStateOf(emptyPoint()) }
        val startDrag = remember { mutableStateOf(false) }
        // Corners are normalised with min and max so that dragging in any direction works:
        // pressing at (300,200) and moving to (100,50) yields start (100,50) and end (300,200).
        val range = RectangleRange(
            min(point1.value.x, point2.value.x),
            min(point1.value.y, point2.value.y),
            max(point1.value.x, point2.value.x),
            max(point1.value.y, point2.value.y)
        )
        // A plain click leaves both points equal, which gives zero width, so nothing is drawn and
        // no grab is started.
        val hasCapture = range.rWidth > 0 && range.rHeight > 0
        Box(
            Modifier.fillMaxSize()
                .background(Color.Transparent)
                .onPointerEvent(PointerEventType.Press, onEvent = remember<AwaitPointerEventScope.(PointerEvent) -> Unit> {
                    {
                        // 按下时记录选区起点
                        it.awtEventOrNull?.point?.let { p ->
                            point1.value = p
                            point2.value = p
                        }
                        // Pressing sets both screen corners to the same spot, so a selection left
                        // over from an earlier drag can't leak into this one.
                        val location = MouseInfo.getPointerInfo().location
                        shotPoint1.value = location
                        shotPoint2.value = location
                        startDrag.value = true
                    }
                })
                .onPointerEvent(PointerEventType.Move) {
                    if (startDrag.value) {
                        it.awtEventOrNull?.point?.let { p ->
                            point2.value = p
                        }
                        shotPoint2.value = MouseInfo.getPointerInfo().location
                        // The first movement of a drag freezes the panel's position for the rest
                        // of the session.
                        if (!capturing) capturing = true
                    }
                }
                .onPointerEvent(PointerEventType.Release, onEvent = remember<AwaitPointerEventScope.(PointerEvent) -> Unit> {
                    {
                        // the selection ends where the button is let go, even when the last move was not seen
                        if (startDrag.value) shotPoint2.value = MouseInfo.getPointerInfo().location
                        // Clearing the flag recomposes the frame: its border turns transparent and
                        // the inner Box below schedules the grab.
                        startDrag.value = false
                    }
                }),
            Alignment.TopStart
        ) {
            if (hasCapture) {
                // 尺寸扩大以取得边框
                val boxRange = range.offset(-2, -2, 2, 2)
                // The frame is green only while dragging; after release it is transparent, the
                // state in which the grab below is taken.
                val color = if (startDrag.value) Color(0xFF07C160) else Color.Transparent
                Box(
                    Modifier.offset(boxRange.startX.dp, boxRange.startY.dp)
                        .width(boxRange.rWidth.dp).height(boxRange.rHeight.dp)
                        .border(1.dp, color).padding(1.dp),
                    Alignment.BottomEnd
                ) {
                    // 松开鼠标后截取选区
                    if (!startDrag.value) {
                        // Runs off the UI thread: it waits 200 ms, then reads the screen corners
                        // and grabs, so complete is reached from this task rather than from the UI
                        // thread.
                        AsyncTasks.execute {
                            ThreadUtil.sleep(200)
                            // The far corner is pushed out by 2 pixels: a drag from (100,50) to
                            // (300,200) is grabbed as the range (100,50) to (302,202).
                            val captureRange = RectangleRange(
                                min(shotPoint1.value.x, shotPoint2.value.x),
                                min(shotPoint1.value.y, shotPoint2.value.y),
                                max(shotPoint1.value.x, shotPoint2.value.x) + 2,
                                max(shotPoint1.value.y, shotPoint2.value.y) + 2
                            )
                            val screenCapture = RobotUtil.getRobot().createMultiResolutionScreenCapture(captureRange)
                            // Takes the last resolution variant; on a scaled display this is the
                            // native-pixel image rather than the logical-size one.
                            val shotImage = screenCapture.resolutionVariants.last()
                            // The image goes to the clipboard before complete hands it to the
                            // dispatcher.
                            Clipboards.setImage(shotImage)
                            panel.complete(shotImage)
                        }
                    }
                }
            }
        }
    }
}
