/*
 * Lets the commandline keyword choose its shell. getCurrShellPath returns the path stored in
 * runtime props under SHELL_PATH_KEY, or a platform default when none is stored. Entering focus
 * mode creates a CommandlineFocusedSession for the pin. The settings page has a labelled text
 * field that starts with the current path and writes every edit back under the same key.
 */
package top.myrest.myflow.action.my

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionFocusedKeywordHandler
import top.myrest.myflow.action.ActionFocusedSession
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.FuncPageScope
import top.myrest.myflow.component.NONE_UNIT
import top.myrest.myflow.component.SettingLabel
import top.myrest.myflow.component.SettingsContent
import top.myrest.myflow.component.ToolbarTextField
import top.myrest.myflow.component.Tooltip
import top.myrest.myflow.component.VERTICAL_SCROLL_PADDING
import top.myrest.myflow.language.bundle
import top.myrest.myflow.util.Platforms

class CommandlineActionHandler : ActionFocusedKeywordHandler() {

    companion object {
        /**
         * The same key is used when reading and writing the path, so changing it drops the path
         * users stored under the old key.
         */
        const val SHELL_PATH_KEY = "top.myrest.myflow.builtin.ShellPath"

        fun getCurrShellPath(): String {
            // Windows defaults to "powershell.exe", found through the search path; every other
            // platform defaults to the absolute "/bin/bash".
            val defaultPath = if (Platforms.currPlatform.isWin()) {
                "powershell.exe"
            } else {
                "/bin/bash"
            }
            // A stored value always wins over the platform default.
            return AppInfo.runtimeProps.getParam(
                key = SHELL_PATH_KEY,
                defaultValue = defaultPath
            )
        }

    }

    /**
     * Each entry into focus mode gets a fresh session bound to the given pin.
     */
    override fun enterFocusMode(pin: ActionKeywordPin): ActionFocusedSession {
        return CommandlineFocusedSession(pin)
    }

    /**
     * The getter builds a new SettingsContent object on every access.
     */
    override val customizeSettingContent: SettingsContent
        get() = object : SettingsContent {
            override val settingsContent: @Composable (FuncPageScope.(String) -> Unit) = {
                // 标签
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    SettingLabel("Commandline.shellPath")
                    Tooltip(tooltip = { Text("Commandline.shellPathTip".bundle) })
                }
                // 组件
                Box(
                    modifier = Modifier.width(260.dp)
                        .height(30.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .padding(VERTICAL_SCROLL_PADDING)
                        .focusable(false)
                ) {
                    // Keeps the field out of any text selection around it on the settings page.
                    DisableSelection {
                        // Each change is stored at once and unchecked, and changeConsumer always
                        // returns true; defaultText comes from getCurrShellPath, so the field
                        // shows the stored path or the platform default.
                        ToolbarTextField(
                            trailingIcon = null,
                            placeholderText = "Commandline.shellPathTip".bundle,
                            defaultText = getCurrShellPath(),
                            changeConsumer = {
                                AppInfo.runtimeProps.setParam(
                                    key = SHELL_PATH_KEY,
                                    value = it
                                )
                                true
                            },
                            submit = NONE_UNIT
                        )
                    }
                }
            }
        }
}
