package top.myrest.myflow.event

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.SettingClosableRow
import top.myrest.myflow.component.SettingCombo
import top.myrest.myflow.component.SettingItemRow
import top.myrest.myflow.component.SettingLabelText
import top.myrest.myflow.config.ConfigProps
import top.myrest.myflow.language.LanguageBundle
import top.myrest.myflow.util.Crons

@Composable
fun CronTriggerSettings(handlerNames: Map<String, String>) {
    val cronTriggers = AppInfo.runtimeProps.cronTriggers.toList()
    InputTriggerSettings("cron-trigger-label",
        cronTriggers,
        handlerNames,
        { it.second },
        { cron, second -> cron?.first.orEmpty() to second },
        { _, _, menu ->
            SettingLabelText(menu?.first.orEmpty(), 100)
        }) {
        // The triggers are assigned before scheduleFromConfig runs.
        AppInfo.runtimeProps.cronTriggers = it
        Crons.scheduleFromConfig()
    }
}

@Composable
fun HotkeyTriggerSettings(handlerNames: Map<String, String>) {
    val hotkeys = AppInfo.runtimeProps.hotkeyTriggers.toList()
    InputTriggerSettings("hotkey-trigger-label",
        hotkeys,
        handlerNames,
        { it.second.handlerName },
        { key, handlerName -> (key?.first ?: "") to ConfigProps.HotkeyPair(key?.second?.global ?: false, handlerName) },
        { _, _, menu ->
            SettingLabelText(menu?.first.orEmpty(), 100)
        }) {
        AppInfo.runtimeProps.hotkeyTriggers = it
    }
}

@Composable
private fun <V> InputTriggerSettings(
    labelId: String,
    items: List<Pair<String, V>>,
    handlerNames: Map<String, String>,
    handlerMapper: ((Pair<String, V>) -> String),
    onValueMenuClick: ((Pair<String, V>?, String) -> Pair<String, V>),
    leftAppend: @Composable (SnapshotStateList<Pair<String, V>?>, Int, Pair<String, V>?) -> Unit,
    update: (LinkedHashMap<String, V>) -> Unit
) {
    TriggerSettings(labelId, items, { it.first }, handlerNames, handlerMapper,
        onValueMenuClick, update, leftAppend) {
        it.second
    }
}

@Composable
fun <T, M> ComboTriggerSettings(
    labelId: String,
    items: List<T>,
    keyMenus: List<M>,
    keyMenuMapper: ((T) -> M),
    menuNameMapper: ((M) -> String),
    onKeyMenuClick: ((T?, M) -> T?),
    handlerNames: Map<String, String>,
    handlerMapper: ((T) -> String),
    onValueMenuClick: ((T?, String) -> T?),
    update: (LinkedHashMap<M, String>) -> Unit
) {
    TriggerSettings(labelId, items, keyMenuMapper, handlerNames,
        handlerMapper, onValueMenuClick, update,
        { list, idx, t ->
            SettingCombo("", null, t?.let { t1 ->
                keyMenuMapper(t1)?.let { mapKey -> menuNameMapper(mapKey) }
            }.orEmpty(), keyMenus, onClick = {
                list[idx] = onKeyMenuClick(t, it)
                update(list.toConfigMap(keyMenuMapper, handlerMapper))
            }, menuNameMapper = { menuNameMapper(it) },
                itemModifier = Modifier.width(120.dp)
            )
        }, handlerMapper)
}

@Composable
private fun <T, K, V> TriggerSettings(
    labelId: String,
    items: List<T>,
    keyLeftMapper: ((T) -> K),
    handlerNames: Map<String, String>,
    handlerMapper: ((T) -> String),
    onValueMenuClick: ((T?, String) -> T?),
    update: (LinkedHashMap<K, V>) -> Unit,
    leftAppend: @Composable (SnapshotStateList<T?>, Int, T?) -> Unit,
    valueMapper: ((T) -> V)
) {
    SettingItemRow {
        SettingLabelText(LanguageBundle.getBy("top.myrest.myflow.builtin", labelId), 200)
    }

    // Without keys, remember copies `items` only on the first composition. Later changes to
    // `items` do not reach this list.
    val list = remember {
        mutableStateListOf<T?>().apply {
            addAll(items)
        }
    }
    // keep an empty row at the end for adding a new entry
    if (list.isEmpty() || list.last() != null) list.add(null)
    list.forEachIndexed { idx, t ->
        SettingClosableRow(Modifier.height(26.dp), 14, {
            Spacer(Modifier.width(6.dp))
            leftAppend(list, idx, t)
            // Shows an empty label for the empty row or for a handler name not in handlerNames.
            SettingCombo("", null, t?.let { t1 -> handlerNames[handlerMapper(t1)] }.orEmpty(),
                handlerNames.entries.toList(), menuNameMapper = { it.value }, onClick = {
                    list[idx] = onValueMenuClick(t, it.key)
                    update(list.toConfigMap(keyLeftMapper, valueMapper))
                })
        }) {
            // Removal goes by equality, so with two equal rows the first is dropped. Closing the
            // trailing null row drops it, and toConfigMap adds a new null row at the end.
            list.remove(t)
            update(list.toConfigMap(keyLeftMapper, valueMapper))
        }
    }
}

// builds the config map from the complete rows and keeps an empty row at the end of the list
internal fun <T, K, V> SnapshotStateList<T?>.toConfigMap(
    keyMapper: ((T) -> K), valueMapper: ((T) -> V)
): LinkedHashMap<K, V> = mapNotNull { t ->
    t?.let {
        val key = keyMapper(it)
        val value = valueMapper(it)
        // Rows whose key is null, whose value is null or whose value is an empty string are left
        // out of the map. If two rows share a key, the later row's value wins, at the first row's
        // position.
        if (key == null || value == null || (value as? String)?.isEmpty() == true) null
        else key to value
    }
}.toMap(linkedMapOf<K, V>()).also { if (isEmpty() || last() != null) add(null) }
