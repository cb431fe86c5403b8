package top.myrest.myflow

import top.myrest.myflow.account.AccountSettings
import top.myrest.myflow.baseimpl.setting.SettingKey
import top.myrest.myflow.baseimpl.setting.SettingKeys
import top.myrest.myflow.data.DataSyncSettings
import top.myrest.myflow.event.HotEventSettings
import top.myrest.myflow.plugin.PluginSettings
import top.myrest.myflow.plugin.PluginSpecification
import top.myrest.myflow.plugin.Plugins
import top.myrest.myflow.plugin.store.PluginStore

internal class SettingKeysImpl : SettingKeys() {

    override fun getSettingKeys(): List<SettingKey> {
        val result: MutableList<SettingKey> = mutableListOf()


        // The account entry is added before the base class keys so it heads the list; labels come
        // from the language bundle active at call time.
        result.add(
            SettingKey(
                "app.account",
                "${AppInfo.currLanguageBundle.shared.account}${AppInfo.currLanguageBundle.wordSep}${AppInfo.currLanguageBundle.shared.settings}",
                "logos/account.png",
                AccountSettings()
            )
        )

        // Base keys sit between account and data sync, so their position depends on this call's
        // placement.
        result.addAll(super.getSettingKeys())

        result.add(
            SettingKey(
                "app.data-sync",
                "${AppInfo.currLanguageBundle.shared.data}${AppInfo.currLanguageBundle.wordSep}${AppInfo.currLanguageBundle.shared.sync}", "logos/data-sync.png",
                DataSyncSettings()
            )
        )

        result.add(
            SettingKey(
                "app.hot-event",
                AppInfo.currLanguageBundle.shared.hotEvent, "logos/event.png",
                HotEventSettings()
            )
        )
        result.add(
            SettingKey(
                "app.store",
                "${AppInfo.currLanguageBundle.shared.plugin}${AppInfo.currLanguageBundle.wordSep}${AppInfo.currLanguageBundle.shared.store}", "logos/hub.png",
                PluginStore()
            )
        )

        return addPluginKeys(result)
    }

    private fun addPluginKeys(result: MutableList<SettingKey>): List<SettingKey> {
        // The builtin plugin leads the plugin entries; if its info is missing, it is simply left
        // out.
        val builtinKey = Plugins.getInfo("top.myrest.myflow.builtin")
            ?.specification?.let { asPluginSettingKey(it) }
        builtinKey?.let { result.add(it) }
        // The remaining plugins follow in ascending state.sort order.
        Plugins.listPluginInfo().sortedBy { it.state.sort }.forEach { p ->
            if (p.specification.id != "top.myrest.myflow.builtin") {
                result += asPluginSettingKey(p.specification)
            }
        }

        return result
    }

    private fun asPluginSettingKey(p: PluginSpecification): SettingKey {
        return SettingKey(p.id, p.pluginName, p.logo, PluginSettings())
    }
}
