package top.myrest.myflow.baseimpl.setting

import top.myrest.myflow.component.SettingsContent

/**
 * One entry of the settings menu: its id, shown name, logo resource and page content.
 */
data class SettingKey(
    val id: String,
    val name: String,
    val logo: String,
    val content: SettingsContent,
)
