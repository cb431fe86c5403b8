/*
 * Provides an action keyword toolbar that reports support for the main scene and renders its
 * content through ScreenshotToolbarContent.screenshot.
 */
package top.myrest.myflow.action.my

import androidx.compose.runtime.Composable

import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.ActionKeywordToolbar
import top.myrest.myflow.component.ActionToolbar

/**
 * 截图工具栏
 */
internal class ScreenshotToolbar : ActionKeywordToolbar {
    override fun isSupportMainScene(): Boolean = true

    /**
     * The content is shared, not built per instance.
     */
    override val toolbar: @Composable (ActionKeywordPin, ActionToolbar) -> Unit = ScreenshotToolbarContent.screenshot
}
