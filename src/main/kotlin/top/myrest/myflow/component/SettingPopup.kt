/*
 * Shows a settings gear icon that toggles a focusable pop-up holding a plugin's settings content.
 * The show flag is local state: a click on the icon flips it, and a dismiss request from the
 * pop-up clears it. Inside a rounded, bordered box, the content's settingsContent is called with
 * the parent page scope and the plugin id.
 */
package top.myrest.myflow.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

/**
 * Settings icon that opens the given content in a pop-up beside it; nothing is shown without content.
 */
@Composable
fun SettingPopup(parent: FuncPageScope, pluginId: String, content: SettingsContent?) {
    // A null content renders nothing at all, not even the icon, and creates no state.
    if (content != null) {
        var show by remember { mutableStateOf(false) }
        Box {
            Icon(
                Icons.Outlined.Settings,
                "Settings",
                Modifier.padding(horizontal = 6.dp).size(18.dp).clickable { show = !show },
                MaterialTheme.colors.onPrimary,
            )
            if (show) {
                // Aligned TopEnd within the Box around the icon, so the pop-up's top-right corner
                // meets the icon's.
                Popup(
                    alignment = Alignment.TopEnd,
                    onDismissRequest = { show = false },
                    properties = PopupProperties(focusable = true),
                ) {
                    Box(
                        Modifier
                            .background(MaterialTheme.colors.secondary, RoundedCornerShape(6.dp))
                            .border(1.dp, MaterialTheme.colors.primaryVariant, RoundedCornerShape(6.dp))
                            .padding(8.dp)
                    ) {
                        content.settingsContent(parent, pluginId)
                    }
                }
            }
        }
    }
}
