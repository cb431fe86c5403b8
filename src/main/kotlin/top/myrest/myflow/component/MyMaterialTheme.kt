/*
 * Wraps content in a Material theme whose colours come from AppInfo.themeColors and whose
 * typography is the one in scope with only h4 changed.
 */
package top.myrest.myflow.component

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import top.myrest.myflow.AppInfo

/**
 * The material theme with the colours of the current app theme. Its h4, the launcher field's text,
 * fits a line into the 30 that the field grows by for each line.
 */
@Composable
fun MyMaterialTheme(content: @Composable () -> Unit) {
    // Copies the typography in scope and sets only h4 to 22 sp; every other style stays as it was.
    val typography = MaterialTheme.typography.let { it.copy(h4 = it.h4.copy(fontSize = 22.sp)) }
    MaterialTheme(colors = AppInfo.themeColors, typography = typography, content = content)
}
