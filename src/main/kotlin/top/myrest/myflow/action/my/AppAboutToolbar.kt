/*
 * Draws the About keyword's toolbar slot. When auto update is on, it shows an update icon whose
 * click passes the shared updateCheckState to AppAboutActionHandler.checkUpdate and shows each
 * reported state as a text key, followed by a spaced vertical divider. Either way the next toolbar
 * slot gets zero width.
 */
package top.myrest.myflow.action.my

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.ActionKeywordIcon
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.ActionKeywordToolbar
import top.myrest.myflow.component.ActionToolbar

/**
 * 应用关于的扩展工具条
 */
class AppAboutToolbar : ActionKeywordToolbar {
    override val toolbar: @Composable (pin: ActionKeywordPin, toolbar: ActionToolbar) -> Unit = { pin, toolbar ->
        // 工具条
        Row(
            modifier = Modifier.fillMaxHeight(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (AppInfo.runtimeProps.autoUpdate) {
                // 检测应用更新
                Icon(
                    painter = painterResource("du/update.svg"),
                    contentDescription = "CheckUpdate",
                    modifier = Modifier.clickable {
                        // What a click does depends on the current state: UNCHECKED starts a
                        // check, AWAIT_UPDATE installs and exits, and DOWNLOADING or NO_UPDATE do
                        // nothing and leave the text unchanged.
                        AppAboutActionHandler.checkUpdate(AppAboutActionHandler.updateCheckState.get()) { state ->
                            toolbar.setText(
                                when (state) {
                                    // This when covers every enum constant, so a new
                                    // AppCheckUpdateState value must get a branch here.
                                    AppCheckUpdateState.UNCHECKED -> "App.unchecked"
                                    AppCheckUpdateState.NO_UPDATE -> "App.noUpdate"
                                    AppCheckUpdateState.DOWNLOADING -> "App.downloading"
                                    AppCheckUpdateState.AWAIT_UPDATE -> "App.newVersion"
                                }
                            )
                        }
                    }
                )
                // The spacers and divider are drawn only when the icon is.
                Spacer(Modifier.width(8.dp))
                ActionKeywordIcon(
                    iconSource = "common/verticalDivider.svg"
                )
                Spacer(Modifier.width(8.dp))
            }

            // 告诉下一个工具插槽宽度设置为 0
            toolbar.setZeroWidth()
        }
    }

    /**
     * Always true, so this toolbar also appears in the main scene.
     */
    override fun isSupportMainScene(): Boolean {
        return true
    }
}
