package top.myrest.myflow.component

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import top.myrest.myflow.AppInfo

/**
 * The material theme with the colours of the current app theme.
 */
@Composable
fun MyMaterialTheme(content: @Composable () -> Unit) {
    MaterialTheme(colors = AppInfo.themeColors, content = content)
}
