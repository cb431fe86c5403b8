package top.myrest.myflow.setting

import kotlin.test.assertEquals
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import top.myrest.myflow.SettingKeysImpl
import top.myrest.myflow.baseimpl.setting.SettingKeys
import top.myrest.myflow.enumeration.PluginState
import top.myrest.myflow.plugin.ParsedPluginInfo
import top.myrest.myflow.plugin.PluginSpecification
import top.myrest.myflow.plugin.Plugins

class SettingKeysImplTest {

    private val pluginIds = listOf("test.stopped", "top.myrest.myflow.builtin", "test.running", "test.disabled")

    @AfterEach
    fun removePlugins() {
        pluginIds.forEach { Plugins.removeInfo(it) }
    }

    @Test
    fun `account leads, the base pages follow, then data sync, hot events and the store`() {
        val ids = SettingKeysImpl().getSettingKeys().map { it.id }
        val baseIds = SettingKeys().getSettingKeys().map { it.id }
        assertEquals(listOf("app.main-toolbar", "app.external-plugin"), baseIds)
        assertEquals(listOf("app.account") + baseIds + listOf("app.data-sync", "app.hot-event", "app.store"), ids)
    }

    @Test
    fun `the builtin plugin heads the plugin pages, the others follow by state`() {
        putPlugin("test.stopped", PluginState.STOPPED)
        putPlugin("top.myrest.myflow.builtin", PluginState.RUNNING)
        putPlugin("test.disabled", PluginState.DISABLED)
        putPlugin("test.running", PluginState.RUNNING)

        val keys = SettingKeysImpl().getSettingKeys()
        val pluginKeys = keys.drop(keys.indexOfFirst { it.id == "app.store" } + 1)
        assertEquals(listOf("top.myrest.myflow.builtin", "test.running", "test.stopped", "test.disabled"), pluginKeys.map { it.id })
        assertEquals("name of test.running", pluginKeys[1].name)
        assertEquals("logos/test.running.png", pluginKeys[1].logo)
    }

    @Test
    fun `without the builtin plugin the other plugins still follow the store`() {
        putPlugin("test.stopped", PluginState.STOPPED)

        val ids = SettingKeysImpl().getSettingKeys().map { it.id }
        assertEquals(listOf("app.store", "test.stopped"), ids.takeLast(2))
    }

    private fun putPlugin(id: String, state: PluginState) {
        val spec = PluginSpecification().apply {
            this.id = id
            name = "name of $id"
            logo = "logos/$id.png"
        }
        Plugins.putInfo(ParsedPluginInfo("plugins/$id", spec, state))
    }
}
