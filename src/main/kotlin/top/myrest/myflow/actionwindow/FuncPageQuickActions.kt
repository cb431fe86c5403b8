package top.myrest.myflow.actionwindow

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.Composes
import top.myrest.myflow.component.FuncPageScope
import top.myrest.myflow.language.LanguageBundle

/**
 * Leaves the function page for the main keyword page.
 */
internal fun FuncPageScope.qExit() {
    Composes.actionWindowProvider?.pinOrOpenExist(Composes.mainPin)
}

/**
 * A back button that leaves the function page.
 */
@Composable
internal fun FuncPageScope.QBack() {
    IconButton(onClick = { qExit() }) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, AppInfo.currLanguageBundle.shared.back, tint = MaterialTheme.colorScheme.onSurface)
    }
}

/**
 * The name of the function page being shown.
 */
@Composable
internal fun FuncPageScope.QFuncPagePosGlobal() {
    Text(
        text = LanguageBundle.getBy(pin.pluginId, pin.nameBundleId),
        color = MaterialTheme.colorScheme.onSurface,
        modifier = Modifier.padding(horizontal = 8.dp),
    )
}

/**
 * Pins or unpins the action window, so it stays open or hides when it loses the focus.
 */
@Composable
internal fun FuncPageScope.QPanelGlobal() {
    val windowState = Composes.actionWindowProvider?.state ?: return
    var pinned by remember { mutableStateOf(windowState.isPinned()) }
    IconButton(onClick = {
        pinned = !pinned
        windowState.pinWindow(pinned, remember = true)
    }) {
        Icon(
            if (pinned) Icons.Filled.PushPin else Icons.Outlined.PushPin,
            if (pinned) AppInfo.currLanguageBundle.shared.unpin else AppInfo.currLanguageBundle.shared.pin,
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }
}
