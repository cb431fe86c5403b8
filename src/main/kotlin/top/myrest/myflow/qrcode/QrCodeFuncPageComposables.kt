/*
 * Holds the composable pieces of the QR code function page and the toolbar actions that start a
 * decode. The page body, an empty placeholder box and the history row are each wrapped once as a
 * ComposableLambda with a fixed key and no tracking, so all callers share the same objects instead
 * of getting new lambdas. The toolbar buttons stay a plain composable function that takes the pin
 * and the toolbar. Every toolbar action ends in a QrcodeLocalEvent for the pin on the EventBus,
 * either directly or through the callback of a screenshot request.
 */
package top.myrest.myflow.qrcode

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.onClick
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Save
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Date
import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.ActionToolbar
import top.myrest.myflow.component.FuncPageScope
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.event.ShouldCaptureScreenShotEvent

/**
 * As an object, its properties are initialised together on first access, so getContent() runs at
 * that moment and every later caller shares its result.
 */
object QrCodeFuncPageComposables {
    /**
     * Each lambda is built once when the object initialises and is shared by every caller. A
     * ComposableLambda is invoked with the parameter shape of its block; a Kotlin cast to a
     * function type of another arity than 2 fails on it at run time.
     */
    internal val pageContent: ComposableLambda = composableLambdaInstance(
        key = -500192218,
        tracked = false,
        block = getContent()
    )

    /**
     * Draws nothing but takes up a 16 dp square, so it can hold a layout slot without any visible
     * content.
     */
    internal val deleteIconSpace: ComposableLambda = composableLambdaInstance(
        key = 1042799352,
        tracked = false,
        block = @Composable { Box(modifier = Modifier.size(16.dp)) }
    )

    /**
     * Calls through this instance pass an index and a Pair of date and content, the two parameters
     * of the row lambda in DecodeHistoryEntryViewer.
     */
    internal val decodeHistoryEntry: ComposableLambda = composableLambdaInstance(
        key = -598358443,
        tracked = false,
        block = DecodeHistoryEntryViewer.cacheEntryViewer
    )

    /**
     * The select and scan buttons each fill one source slot of QrcodeLocalEvent, a file or an
     * image, leaving the other null.
     */
    internal val toolbarButtons :@Composable (pin: ActionKeywordPin, toolbar: ActionToolbar) -> Unit = { pin, toolbar ->
        toolbar.hoverable {
            // The save action for the pin is built during composition, so it is built again on each
            // recomposition.
            Icon(
                imageVector = Icons.Outlined.Save,
                contentDescription = "Save",
                modifier = Modifier
                    .height(toolbar.iconSize)
                    .width(toolbar.iconSize)
                    .onClick(onClick = PickSaveFileAction(pin)),
                tint = MaterialTheme.colors.onSecondary
            )
        }
        toolbar.hoverable {
            // Only the first chosen file is sent. An empty selection still emits the event,
            // carrying a null file.
            Icon(
                imageVector = Icons.Outlined.Folder,
                contentDescription = "Select",
                modifier = Modifier
                    .height(toolbar.iconSize)
                    .width(toolbar.iconSize)
                    .onClick(onClick = {
                        val files = AppInfo.actionWindow.showFileChooser()
                        EventBus.emit(QrcodeLocalEvent(pin, null, files.firstOrNull(), null))
                    }),
                tint = MaterialTheme.colors.onSecondary
            )
        }
        toolbar.hoverable {
            // The image arrives later through the callback, so this click only emits the capture
            // request.
            Icon(
                imageVector = Icons.Outlined.QrCodeScanner,
                contentDescription = "Scan",
                modifier = Modifier
                    .height(toolbar.iconSize)
                    .width(toolbar.iconSize)
                    .onClick(onClick = {
                        EventBus.emit(ShouldCaptureScreenShotEvent(false, true) { img ->
                            if (img != null) {
                                // Emitted only when the capture yields an image; a null result
                                // ends the scan with no event.
                                EventBus.emit(QrcodeLocalEvent(pin, null, null, img))
                            }
                        })
                    }),
                tint = MaterialTheme.colors.onSecondary
            )
        }
    }
}
