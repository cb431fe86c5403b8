/*
 * Supplies the settings UI for hot-event triggers: screen corners, long mouse presses, hotkeys and
 * cron schedules, each bound to an action handler chosen by its localized name. The pieces are
 * internal vars, so any one can be replaced at runtime without changing the others. settingsPage
 * calls triggerSettings, which builds the handler-name map once and hands it to each section. Each
 * shown edit replaces a whole trigger map in AppInfo.runtimeProps rather than one entry. The
 * hotkey row records keys through a HotkeyEvent listener that is registered only while its text
 * field has focus.
 */
package top.myrest.myflow.event

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp

import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.Composes
import top.myrest.myflow.component.FuncPageScope
import top.myrest.myflow.component.SettingCombo
import top.myrest.myflow.component.SettingHorizontalDivider
import top.myrest.myflow.component.SettingScrollable
import top.myrest.myflow.component.SettingTextField
import top.myrest.myflow.component.SettingTextView
import top.myrest.myflow.config.ConfigProps.HotkeyPair
import top.myrest.myflow.enumeration.CornerType
import top.myrest.myflow.enumeration.MouseButton
import top.myrest.myflow.language.LanguageBundle
import top.myrest.myflow.plugin.Plugins
import top.myrest.myflow.util.Crons
import top.myrest.myflow.util.DateFormats

internal object HotEventSettingsContent {
    /**
     * Both combo sections turn their trigger map into a list of key-to-handler pairs. Picking a
     * key builds a pair from that key and the row's handler, or an empty handler when the row is
     * null; a row (A to "h") given key B becomes (B to "h"). Picking a handler keeps the key, but
     * on a null row it yields null instead of a pair.
     */
    internal var triggerSettings: @Composable LazyItemScope.() -> Unit = {
        val handlerNames = Composes.cacheByCurrentLanguage {
            // Cached per current language so names are rebuilt after a language switch; if two
            // plugins declare the same handler, the later one wins.
            HashMap<String, String>().also { handlerNameMap ->
                Plugins.listPluginInfo(true).forEach { plugin ->
                    // 收集支持热事件触发的动作名称
                    plugin.specification.actions.forEach { spec ->
                        plugin.actionHandlerMap[spec.handler]?.let { handler ->
                            if (handler.isSupportHotEventTrigger && spec.nameBundleId.isNotEmpty())
                                // A spec is listed only if its handler exists in the plugin's
                                // actionHandlerMap, supports hot-event triggers and has a
                                // non-empty name bundle id. Keys are handler ids and values the
                                // names from the plugin's language bundle.
                                handlerNameMap[spec.handler] =
                                    LanguageBundle.getById(plugin.languageBundle, spec.nameBundleId)
                        }
                    }
                }
            }
        }

        // 边角触发
        ComboTriggerSettings(
            "hot-corner-trigger-label",
            AppInfo.runtimeProps.cornerTriggers.map { it.key to it.value },
            CornerType.values().toList(),
            { it.first },
            { it.name },
            { t, m -> m to (t?.second ?: "") },
            handlerNames,
            { it.second },
            { t, v -> t?.let { it.first to v } }
        ) {
            // Replaces the whole map with the edited list.
            AppInfo.runtimeProps.cornerTriggers = it
        }
        SettingHorizontalDivider()

        // 鼠标长按触发
        ComboTriggerSettings(
            "mouse-long-click-trigger-label",
            AppInfo.runtimeProps.mouseLongClickTriggers.map { it.key to it.value },
            MouseButton.values().toList(),
            { it.first },
            { it.name },
            { t, m -> m to (t?.second ?: "") },
            handlerNames,
            { it.second },
            { t, v -> t?.let { it.first to v } }
        ) {
            // Same shape as the corner section, but it passes all five MouseButton constants where
            // the corner section passes CornerType constants.
            AppInfo.runtimeProps.mouseLongClickTriggers = it
        }
        SettingHorizontalDivider()

        // 热键触发
        HotkeyTriggerSettings(handlerNames)
        SettingHorizontalDivider()

        // 定时触发
        CronTriggerSettings(handlerNames)
    }

    /**
     * The String argument is not read.
     */
    internal var settingsPage: @Composable FuncPageScope.(String) -> Unit = {
        SettingScrollable {
            // Passes the scrollable scope as the receiver of triggerSettings.
            triggerSettings(this)
        }
    }

    /**
     * A null row stands for an unsaved entry: it shows an empty cron and, once typed into, gets an
     * empty handler. Typing "0 * * * * *" into a null row stores ("0 * * * * *" to "") at that
     * index.
     */
    internal var cronField: @Composable (SnapshotStateList<Pair<String, String>?>, Int, Pair<String, String>?) -> Unit =
        { list, index, row ->
            val cron = row?.first ?: ""
            SettingTextField(
                cron,
                "* * * * * *",
                Modifier.width(160.dp).padding(end = 10.dp),
                22,
                MaterialTheme.typography.h6.fontSize,
            ) { k ->
                list[index] = k to (row?.second ?: "")
                // The whole cron map is rebuilt from the list and the schedule is reloaded so the
                // edit takes effect immediately.
                AppInfo.runtimeProps.cronTriggers = list.toConfigMap({ it.first }, { it.second })
                Crons.scheduleFromConfig()
            }
        }

    /**
     * Each row has a scope combo, which chooses global or in-app, and a read-only field that shows
     * the hotkey name. A null row shows the app scope and an empty name. Choosing a scope keeps
     * the row's name and handler and swaps only the global flag.
     */
    internal var hotkeyFields: @Composable (SnapshotStateList<Pair<String, HotkeyPair>?>, Int, Pair<String, HotkeyPair>?) -> Unit =
        { list, index, row ->
            val hotkeyListener = remember {
                // Remembered so that focus changes and disposal always start and stop the same
                // listener instance for this row.
                object : BaseEventListener<HotkeyEvent>(HotkeyEvent::class.java) {

                    /**
                     * Starts at 0, so the first hotkey is always recorded.
                     */
                    private var canAt = 0L

                    /**
                     * Synchronized because events can arrive off the UI thread while canAt and the
                     * list are read and written together.
                     */
                    @Synchronized
                    override fun onEvent(detail: EventExtraDetail, event: HotkeyEvent) {
                        // Only hotkeys pressed while the app itself has focus are recorded.
                        if (!event.inApp) return

                        // Names are compared by length, so a shorter name is treated as a partial
                        // release of the recorded combination.
                        val hotkeyName = event.hotkey.toString()
                        // 热键变短或以 *1 结尾时，一秒内不覆盖已记录的热键
                        if (
                            (hotkeyName.length < (list[index]?.first?.length ?: 0)
                                ||
                                hotkeyName.endsWith("*1"))
                            &&
                            System.currentTimeMillis() < canAt
                        ) return

                        // Keeps the row's scope and handler; a new row gets HotkeyPair(false, "").
                        list[index] = hotkeyName to (list[index]?.second ?: HotkeyPair(false, ""))
                        // A name at least as long as the recorded one, and not ending in "*1",
                        // gets here even inside the one-second window; "a+b+c" replaces a
                        // just-recorded "a+b" at once. The list write, the map save and the canAt
                        // update happen under the same lock, so no other event interleaves.
                        AppInfo.runtimeProps.hotkeyTriggers = list.toConfigMap({ it.first }, { it.second })
                        // Opens a one-second window: recording at t=5000 ms ignores shorter or
                        // "*1" names until 6000 ms.
                        canAt = System.currentTimeMillis() + DateFormats.SECOND
                    }
                }
            }

            DisposableEffect(Unit) {
                // Stops listening when the row leaves the composition, even if it still had focus.
                onDispose {
                    hotkeyListener.unlisten()
                }
            }

            // 全局/应用内作用域下拉框
            val global = row?.second?.global == true
            SettingCombo(
                "",
                selectedItem = if (global) AppInfo.currLanguageBundle.shared.global else AppInfo.currLanguageBundle.shared.app,
                list = listOf(
                    true to AppInfo.currLanguageBundle.shared.global,
                    false to AppInfo.currLanguageBundle.shared.app
                ),
                menuNameMapper = { it.second },
                onClick = { p ->
                    list[index] =
                        (row?.first ?: "") to HotkeyPair(p.first, row?.second?.handlerName ?: "")
                    AppInfo.runtimeProps.hotkeyTriggers =
                        list.toConfigMap({ it.first }, { it.second })
                },
                itemModifier = Modifier.width(60.dp)
            )

            // 热键名
            val value = row?.first ?: ""
            SettingTextView(
                value,
                LanguageBundle.getBy("top.myrest.myflow.builtin", "hotkey-trigger-tip"),
                Modifier
                    .width(200.dp)
                    .padding(horizontal = 10.dp)
                    .onFocusChanged { s ->
                        if (s.isFocused) {
                            // The listener is active only while the field is focused, so hotkeys
                            // elsewhere never overwrite this row.
                            hotkeyListener.listen()
                        } else {
                            // unlisten does nothing when the instance is not registered. listen on
                            // refocus adds no second copy, because register uses addIfAbsent.
                            hotkeyListener.unlisten()
                        }
                    },
                22,
                MaterialTheme.typography.h6.fontSize,
            ) {
                // 热键由监听器写入，文本输入无需处理
            }
        }
}
