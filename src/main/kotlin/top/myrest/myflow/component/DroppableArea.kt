/*
 * Renders content that accepts drag-and-drop only while the mouse is being dragged, using global
 * native mouse events from EventBus. A press records its time, a drag within one minute of that
 * press sets the droppable state, and a release clears both. While droppable, the content is
 * hosted in a Swing ComposePanel whose drop target and scope share one key, derived from the
 * content lambda's class name. Otherwise the content is drawn in a plain Box.
 */
package top.myrest.myflow.component

import androidx.compose.foundation.layout.Box
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposePanel
import androidx.compose.ui.awt.SwingPanel

import java.awt.datatransfer.Transferable
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import top.myrest.myflow.event.EventBus
import top.myrest.myflow.event.NativeMouseDraggedEvent
import top.myrest.myflow.event.NativeMousePressedEvent
import top.myrest.myflow.event.NativeMouseReleasedEvent
import top.myrest.myflow.util.javaClassName

/**
 * 用于存储文件拖放临时方法的缓存
 */
val fileListenerCache = ConcurrentHashMap<String, (List<File>) -> Unit>()

/**
 * 用于存储文本拖放临时方法的缓存
 */
val textListenerCache = ConcurrentHashMap<String, (String) -> Unit>()

/**
 * 用于存储拖放临时方法的缓存
 */
val listenerCache = ConcurrentHashMap<String, (Transferable) -> Unit>()

/**
 * Shared scope given to the content whenever the area is not droppable.
 */
private val emptyDroppableAreaScope = DroppableAreaScope("")

private const val oneMinute = 1000 * 60

/**
 * 可拖放的区域
 *
 * @param modifier [Modifier]
 * @param content [DroppableAreaScope]
 */
@Composable
@Deprecated(message = "deprecated")
fun DroppableArea(modifier: Modifier, content: @Composable DroppableAreaScope.() -> Unit) {
    var droppable by remember {
        mutableStateOf(false)
    }
    // Zero means no press is pending. A drag then computes `now - 0`, which is far above one
    // minute, so it cannot enable the area.
    val startDragAt = remember { AtomicLong(0) }
    // The Unit key registers the three listeners once per composition entry, and onDispose
    // unregisters them.
    DisposableEffect(Unit) {
        val mousePressListener = EventBus.addListener<NativeMousePressedEvent>(listener = {
            startDragAt.set(System.currentTimeMillis())
        })
        val mouseDragListener = EventBus.addListener<NativeMouseDraggedEvent>(listener = {
            // 按下后一分钟内的拖动才开启拖放区域
            if (!droppable && System.currentTimeMillis() - startDragAt.get() < oneMinute) {
                droppable = true
            }
        })
        val mouseReleaseListener = EventBus.addSimpleListener<NativeMouseReleasedEvent>(listener = {
            startDragAt.set(0)
            droppable = false
        })
        onDispose {
            mousePressListener.unlisten()
            mouseDragListener.unlisten()
            mouseReleaseListener.unlisten()
        }
    }

    if (droppable) {
        val factory: () -> ComposePanel = {
            ComposePanel().apply {
                // The same key is passed to the drop target and the scope, so both refer to the
                // same cache entries.
                val invokedClassName = content.javaClassName
                val droppableAreaScope = DroppableAreaScope(invokedClassName)
                dropTarget = MyDropTarget(invokedClassName)
                setContent {
                    DisposableEffect(Unit){
                        onDispose {
                            // Drops this key's file listener once the panel's content leaves
                            // composition, for example when a release switches back to the Box.
                            fileListenerCache.remove(invokedClassName)
                        }
                    }
                    MyMaterialTheme {
                        content.invoke(droppableAreaScope)
                    }
                }
            }
        }
        SwingPanel(background = MaterialTheme.colors.background, factory, modifier)
    } else {
        Box(modifier) {
            content.invoke(emptyDroppableAreaScope)
        }
    }
}
