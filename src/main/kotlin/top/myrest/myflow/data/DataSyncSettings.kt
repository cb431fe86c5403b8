package top.myrest.myflow.data

import androidx.compose.runtime.Composable

import top.myrest.myflow.component.FuncPageScope
import top.myrest.myflow.component.SettingsContent

class DataSyncSettings : SettingsContent {
    /**
     * The page content: the encryption algorithm and the data sync services with their settings.
     */
    override val settingsContent: @Composable FuncPageScope.(String) -> Unit get() = dataSyncSettingsContent
}
