/*
 * Settings page for plugin folders outside the plugin directory, drawn as a column of clickable
 * slots. The slot list is a Compose state list seeded once from the runtime properties, and a
 * trailing blank slot is appended whenever the last slot is filled. Pressing a slot hands the
 * shared list, the slot index and the page scope to ExternalPluginChooser. The list is a state
 * list, so any change made through the chooser recomposes the page, and the check then adds a new
 * blank slot.
 */
package top.myrest.myflow.baseimpl.setting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.dp
import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.FuncPageScope
import top.myrest.myflow.component.SettingItemRow
import top.myrest.myflow.component.SettingScrollable
import top.myrest.myflow.component.SettingsContent
import top.myrest.myflow.language.LanguageBundle

/**
 * Folders of plugins loaded from outside the plugin directory: one slot per folder plus an empty
 * slot; clicking a slot chooses a plugin-spec.yml whose folder takes the slot.
 */
internal class ExternalPluginSettings : SettingsContent {

    /**
     * The page label is named so the chooser can be given the FuncPageScope receiver as this@page.
     */
    override val settingsContent: @Composable FuncPageScope.(String) -> Unit = page@{
        // Read from the runtime properties only on first composition; later edits live in this
        // list, not in externalPluginPaths.
        val externalPlugins = remember { mutableStateListOf<String>().apply { addAll(AppInfo.runtimeProps.externalPluginPaths) } }
        // keep an empty slot at the end for adding a folder
        if (externalPlugins.isEmpty() || externalPlugins.last().isNotBlank()) externalPlugins.add("")
        SettingScrollable(Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 10.dp)) {
            // The index identifies which slot a choice replaces, so the blank trailing slot at
            // index size-1 is the one that adds a folder.
            externalPlugins.forEachIndexed { idx, path ->
                SettingItemRow(Modifier.padding(vertical = 4.dp)) {
                    // The chooser is built with the current index on each recomposition and runs
                    // on pointer press, not on release or click.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(28.dp)
                            .background(MaterialTheme.colors.primaryVariant, RoundedCornerShape(4.dp))
                            .onPointerEvent(PointerEventType.Press, onEvent = ExternalPluginChooser(externalPlugins, idx, this@page))
                            .padding(horizontal = 8.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // A blank slot shows the localized tip at 40% alpha; a filled slot shows
                        // its path at full alpha, cut to one line.
                        Text(
                            path.ifBlank { LanguageBundle.getBy("top.myrest.myflow.builtin", "external-plugin-choose-tip") },
                            color = MaterialTheme.colors.onPrimary.copy(alpha = if (path.isBlank()) 0.4f else 1f),
                            fontSize = MaterialTheme.typography.h6.fontSize,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}
