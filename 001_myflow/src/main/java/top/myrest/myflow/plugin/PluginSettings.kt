package top.myrest.myflow.plugin

import androidx.compose.runtime.Composable
import top.myrest.myflow.component.FuncPageScope
import top.myrest.myflow.component.SettingsContent

/**
 * 插件管理
 */
class PluginSettings : SettingsContent {

    /**
     * Renders nothing, and the String argument is ignored.
     */
    override val settingsContent: @Composable FuncPageScope.(String) -> Unit = { _ ->

    }

}
