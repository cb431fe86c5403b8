/*
 * Supplies the rename page's toolbar: a filter-icon toggle bound to the helper-open key. Inside it
 * is a button whose fold icon and show or hide text follow the toggle's checked state.
 */
package top.myrest.myflow.file.rename

import androidx.compose.runtime.Composable

import com.fasterxml.jackson.annotation.JsonIgnore

import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.ActionKeywordToolbar
import top.myrest.myflow.component.ActionToolbar

/**
 * 文件重命名操作工具栏
 */
internal class RenameToolbar : ActionKeywordToolbar {

    @JsonIgnore
    override val toolbar: @Composable (pin: ActionKeywordPin, toolbar: ActionToolbar) -> Unit =
        { pin: ActionKeywordPin, toolbar: ActionToolbar ->
            toolbar.Toggle(
                icon = "#ant,filter",
                toggleKey = ActionToolbar.ToolbarToggleEvent.KEY_HELPER_OPEN,
                padding = ActionToolbarPaddingValues
            ) { checked, onCheckChanged ->
                toolbar.Button(
                    icon = if (checked) "#ant,menu-unfold" else "#ant,menu-fold",
                    text = if (checked) AppInfo.currLanguageBundle.action.fileOperation.hideOperation else AppInfo.currLanguageBundle.action.fileOperation.showOperation,
                    padding = ActionToolbarPaddingValues
                ) {
                    // Clicking inverts the toggle through onCheckChanged, which flips both the
                    // icon and the text.
                    onCheckChanged(!checked)
                }
            }
        }
}
