/*
 * Compose settings page for the file search. The checkbox writes the watch flag straight to the
 * runtime params. The disabled-directory list is loaded once, edited in a state list, and written
 * back whole under Indexes.DISABLE_DIR_KEY after every add or remove, so the stored param always
 * matches the rows shown.
 */
package top.myrest.myflow.file.searcher

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File
import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.FileField
import top.myrest.myflow.component.FuncPageScope
import top.myrest.myflow.component.SettingCaptionText
import top.myrest.myflow.component.SettingCheckBox
import top.myrest.myflow.component.SettingClosableRow
import top.myrest.myflow.component.SettingItemRow
import top.myrest.myflow.component.SettingLabel
import top.myrest.myflow.language.bundle

/**
 * Settings of the file search: whether the file system is watched (read when the handler starts)
 * and the directories left out of the index, both kept as runtime params.
 */
@Composable
fun SearchFileSettingsContent(scope: FuncPageScope, key: String) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
        // remember reads the param only on first composition; false is used when it has never been
        // set.
        var watching by remember { mutableStateOf(AppInfo.runtimeProps.getParam(Watches.ENABLE_WATCH_KEY, false)) }
        SettingCheckBox("SearchFile.fileWatching".bundle, watching) {
            watching = it
            // The local state is set first so the checkbox redraws, then the new value is
            // persisted.
            AppInfo.runtimeProps.setParam(Watches.ENABLE_WATCH_KEY, it)
        }
        Spacer(Modifier.height(6.dp))

        SettingLabel("SearchFile.disabledDirs".bundle)
        // Loaded once per composition lifetime; later changes go through this list and the param,
        // never by re-reading Indexes.
        val dirs = remember { Indexes.getDisabledDirs().toMutableStateList() }
        dirs.toList().forEach { dir ->
            SettingClosableRow(Modifier.height(26.dp), 14, { SettingCaptionText(dir, 1) }) {
                // Adding rejects duplicates, so each path occurs once and remove drops exactly
                // this row.
                dirs.remove(dir)
                // The whole list is stored each time, not just the removed entry.
                AppInfo.runtimeProps.setParam(Indexes.DISABLE_DIR_KEY, dirs.toList())
            }
        }

        // A chosen or typed folder is added with the plus icon, so a half-typed path is never kept.
        var pending by remember { mutableStateOf<File?>(null) }
        SettingItemRow(Modifier.fillMaxWidth()) {
            Column(Modifier.weight(1f)) {
                FileField("", "SearchFile.addDisabledDir".bundle) { pending = it }
            }
            Icon(
                Icons.Outlined.Add,
                "Add",
                Modifier.padding(start = 6.dp).size(20.dp).clickable {
                    // Copied to a local so the null check smart-casts; the delegated var cannot be
                    // smart-cast.
                    val dir = pending
                    // A missing path or a plain file gives isDirectory false and is ignored
                    // without notice.
                    if (dir != null && dir.isDirectory) {
                        // Canonical form makes "/a/b/../c" and "/a/c" the same string, so the
                        // check below catches the same folder written two ways.
                        val path = dir.canonicalPath
                        // A folder that is already listed changes nothing and does not rewrite the
                        // param.
                        if (path !in dirs) {
                            dirs.add(path)
                            AppInfo.runtimeProps.setParam(Indexes.DISABLE_DIR_KEY, dirs.toList())
                        }
                    }
                },
                MaterialTheme.colors.onPrimary,
            )
        }
    }
}
