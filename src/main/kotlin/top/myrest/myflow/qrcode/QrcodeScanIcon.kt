/*
 * Draws a clickable QR-scanner icon for a toolbar that calls scanAndDecodeQrcode when clicked.
 */
package top.myrest.myflow.qrcode

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.onClick
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import top.myrest.myflow.component.ActionToolbar

/**
 * Height and width both come from toolbar.iconSize, so the icon stays square and matches the
 * toolbar's other icons.
 */
@Composable
fun QrcodeScanIcon(scope: BoxScope, toolbar: ActionToolbar) {
    // The click handler ignores any return value of scanAndDecodeQrcode, and each click starts a
    // new call.
    Icon(
        imageVector = Icons.Outlined.QrCodeScanner,
        contentDescription = "Scan",
        modifier = Modifier
            .height(toolbar.iconSize)
            .width(toolbar.iconSize)
            .onClick(onClick = {
                scanAndDecodeQrcode()
            }),
        tint = MaterialTheme.colors.onSecondary
    )
}
