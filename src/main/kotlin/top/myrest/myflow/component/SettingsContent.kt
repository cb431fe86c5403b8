/*
 * Implementers supply a composable lambda that runs inside a function page and receives the key of
 * the page's setting.
 */
package top.myrest.myflow.component

import androidx.compose.runtime.Composable

/**
 * Content of a settings page: rendered in a function page with the id of the page's setting key.
 */
interface SettingsContent {
    val settingsContent: @Composable FuncPageScope.(String) -> Unit
}
