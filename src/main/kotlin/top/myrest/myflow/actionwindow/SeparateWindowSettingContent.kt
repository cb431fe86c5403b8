/*
 * Builds a settings page that picks which actions and function pages open in a separate window. A
 * global checkbox writes RunSeparateActionHandler.alwaysRunSeparate. Below it, one checkbox for
 * each pinned action and for each function page of an action's handler edits a shared list of pin
 * ids. That list is written back to RunSeparateActionHandler.separateKeywords after every toggle,
 * and while the global box is on, the per-item boxes ignore clicks.
 */
package top.myrest.myflow.actionwindow

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import top.myrest.myflow.action.ActionKeywordHandler
import top.myrest.myflow.component.FuncPageScope
import top.myrest.myflow.component.MyCheckbox
import top.myrest.myflow.component.SettingsContent
import top.myrest.myflow.language.LanguageBundle
import top.myrest.myflow.plugin.Plugins

internal class SeparateWindowSettingContent : SettingsContent {
    override val settingsContent: (@Composable FuncPageScope.(String) -> Unit)
        get() = {
            Column(
                Modifier
                    .background(MaterialTheme.colors.secondary)
                    .padding(horizontal = 20.dp, vertical = 16.dp)
            ) {
                // Read once when this composable first runs; toggling sets the handler's setting,
                // which saves it, and the local state, which disables and dims the per-action
                // boxes below.
                var alwaysRunSeparate by remember { mutableStateOf(RunSeparateActionHandler.alwaysRunSeparate) }
                MyCheckbox(
                    LanguageBundle.getBy("top.myrest.myflow.builtin", "always-run-separate"),
                    alwaysRunSeparate,
                    {
                        alwaysRunSeparate = it
                        RunSeparateActionHandler.alwaysRunSeparate = it
                    },
                    18.dp,
                    MaterialTheme.colors.onPrimary,
                    14.sp,
                    MaterialTheme.colors.onPrimary,
                )
                Text(
                    LanguageBundle.getBy("top.myrest.myflow.builtin", "run-in-separate-window+symbol.colon"),
                    color = MaterialTheme.colors.onSecondary,
                    fontSize = MaterialTheme.typography.h6.fontSize,
                    modifier = Modifier.padding(vertical = 12.dp)
                )
                // Copies the keywords into a mutable list and assigns that same list back, so
                // every SeparateCheckbox below edits one shared list instance rather than the
                // handler's earlier list.
                val separatePinKeywords = RunSeparateActionHandler.separateKeywords.toMutableList()
                RunSeparateActionHandler.separateKeywords = separatePinKeywords
                var color = MaterialTheme.colors.onPrimary
                // dim the per-action checkboxes while every action already runs separately
                if (alwaysRunSeparate) {
                    color = color.copy(alpha = 0.3f)
                }
                // Walks each plugin's actions in order, so checkboxes appear grouped by plugin,
                // with an action's own box before its function-page boxes.
                Plugins.listPluginInfo(true).forEach { pluginInfo ->
                    pluginInfo.specification.actions.forEach { action ->
                        val pluginId = pluginInfo.specification.id
                        // Actions with a blank pinName get no checkbox of their own, but their
                        // handler's function pages are still listed.
                        if (action.pinName.isNotBlank()) {
                            val pinId = action.getPinId(pluginId)
                            val name = LanguageBundle.getBy(pluginId, action.nameBundleId)
                            SeparateCheckbox(alwaysRunSeparate, separatePinKeywords, pinId, name, color)
                        }
                        // A null handler, when the map has no entry for the action's handler key,
                        // simply adds no function-page boxes.
                        val handler: ActionKeywordHandler? = pluginInfo.actionHandlerMap[action.handler]
                        handler?.funcPageResults?.forEach { page ->
                            val name = LanguageBundle.getBy(pluginId, page.nameBundleId)
                            // Function-page ids are built by hand; for plugin id "a.b" and page
                            // pinName "calc" this gives "a.b.calc", which is what the list must
                            // contain for the box to start checked.
                            val pinId = pluginId + "." + page.pinName
                            SeparateCheckbox(alwaysRunSeparate, separatePinKeywords, pinId, name, color)
                        }
                    }
                }
            }
        }

    /**
     * Renders one row whose checked state starts from whether pinId is already in the shared list,
     * and keeps that list in step with the box.
     */
    @Composable
    private fun SeparateCheckbox(
        alwaysRunSeparate: Boolean,
        separatePinKeywords: MutableList<String>,
        pinId: String,
        name: String,
        color: Color
    ) {
        Row(modifier = Modifier.height(22.dp), verticalAlignment = Alignment.CenterVertically) {
            // The initial value is read only on first composition, so later changes to the list
            // from elsewhere do not update this box.
            var checked by remember { mutableStateOf(separatePinKeywords.contains(pinId)) }
            MyCheckbox(
                name,
                checked,
                {
                    // When alwaysRunSeparate is true the click is dropped entirely, so neither the
                    // box nor the list changes.
                    if (!alwaysRunSeparate) {
                        checked = it
                        if (it) {
                            separatePinKeywords.add(pinId)
                        } else {
                            separatePinKeywords.remove(pinId)
                        }
                        // Reassigns the list after each add or remove so the handler's setter runs
                        // with the updated contents.
                        RunSeparateActionHandler.separateKeywords = separatePinKeywords
                    }
                },
                16.dp,
                color,
                14.sp,
                color,
            )
        }
    }
}
