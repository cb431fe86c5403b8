/*
 * A 20 dp scanner icon that asks for a screenshot through the EventBus and passes the captured
 * image to a callback. The capture itself runs elsewhere; this button only emits the request and
 * drops a null result, so onScanned receives only real images.
 */
package top.myrest.myflow.qrcode

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.onClick
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.awt.Image
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.event.ShouldCaptureScreenShotEvent

/**
 * A scan button: a click captures the screen and hands the captured image to [onScanned].
 *
 * @param scanActionToolbar whether the action window stays visible in the capture
 */
@Composable
fun ScanAndQrcodeToolButton(scanActionToolbar: Boolean = false, onScanned: (Image) -> Unit) {
    // scanActionToolbar is inverted into the event's second flag, so the default false sends true.
    Icon(
        imageVector = Icons.Outlined.QrCodeScanner,
        contentDescription = "Scan",
        modifier = Modifier
            .size(20.dp)
            .onClick(onClick = {
                EventBus.emit(ShouldCaptureScreenShotEvent(false, !scanActionToolbar) { img ->
                    if (img != null) onScanned(img)
                })
            }),
        tint = MaterialTheme.colors.onSecondary
    )
}
