/*
 * Builds the settings page of one plugin as a composable lambda keyed by plugin id. The left 56%
 * pane holds the state and action settings. A divider follows, and the right pane renders the
 * plugin's description markdown in the language findAvailableLanguage picks.
 */
package top.myrest.myflow.plugin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import top.myrest.myflow.component.FuncPageScope
import top.myrest.myflow.component.SettingScrollable
import top.myrest.myflow.component.SettingVerticalDivider
import top.myrest.myflow.language.findAvailableLanguage
import top.myrest.myflow.plugin.store.PluginInfoViewer

object PluginSettingsComposables {

    object PluginPage {
        /**
         * Exposed as a static field of PluginPage, so Java callers read it without a getter.
         */
        @JvmField
        val content: @Composable (FuncPageScope.(String) -> Unit) = content@{ pluginId: String ->
            val info = Plugins.getInfo(pluginId)
            // An id with no known info renders nothing at all.
            if (info != null) {
                Row(
                    Modifier.fillMaxSize(),
                    Arrangement.Start,
                    Alignment.Top
                ) {//Set的内容容器
                    // The remember has no key, so the old id survives a pluginId change. That
                    // mismatch is what lets the branch below detect the switch.
                    var renderedPluginId by remember { mutableStateOf(pluginId) }
                    // when the plugin changes, show a placeholder once so the settings list is rebuilt
                    if (pluginId == renderedPluginId) {
                        SettingScrollable(
                            Modifier
                                .fillMaxHeight()
                                .fillMaxWidth(0.56f)
                                .padding(horizontal = 20.dp, vertical = 10.dp)
                        ) {
                            // The builtin id is the only one shown without the state setting; its
                            // actions are still listed.
                            if (pluginId != "top.myrest.myflow.builtin") {
                                PluginStateSetting(info)
                            }
                            // Qualified with this@content so the FuncPageScope of the page lambda
                            // is the receiver, not any receiver SettingScrollable's block brings.
                            this@content.PluginActionSetting(info)
                        }
                    } else {
                        // Writing this state during composition schedules one more pass. The empty
                        // Box keeps the same 0.56 width, so the divider and description pane stay
                        // in place meanwhile.
                        renderedPluginId = pluginId
                        Box(Modifier.fillMaxHeight().fillMaxWidth(0.56f))
                    }

                    SettingVerticalDivider()

                    // Fills whatever width the 56% pane and divider leave.
                    SettingScrollable(Modifier.fillMaxSize()) {
                        // Looks under the plugin's own path for a file named with the description_
                        // prefix and the md extension. The type and content go to the viewer
                        // exactly as returned.
                        val (type, content) = findAvailableLanguage(
                            info.path,
                            "description_",
                            "md"
                        )
                        PluginInfoViewer(
                            info.specification,
                            content,
                            type
                        )
                    }
                }
            }
        }
    }

}
