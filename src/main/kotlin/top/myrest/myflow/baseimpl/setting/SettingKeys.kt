/*
 * Supplies the list of settings pages that SettingsPage shows as its menu.
 */
package top.myrest.myflow.baseimpl.setting

import top.myrest.myflow.language.LanguageBundle

/**
 * Lists the pages of the settings menu, in menu order; the base pages are the main-window toolbars
 * and the external plugin folders.
 */
open class SettingKeys {

    /**
     * Called again whenever the menu is rebuilt, so names follow the current language and each
     * page object is new. Ids must stay unique because the menu uses them as list keys. Subclasses
     * may override it to add pages.
     */
    open fun getSettingKeys(): List<SettingKey> {
        return listOf(
            SettingKey(
                "app.main-toolbar",
                LanguageBundle.getBy("top.myrest.myflow.builtin", "main-toolbar-settings"),
                "logos/toolbar.png",
                MainToolbarSettings()
            ),
            SettingKey(
                "app.external-plugin",
                LanguageBundle.getBy("top.myrest.myflow.builtin", "external-plugin-settings"),
                "logos/plugin-folder.png",
                ExternalPluginSettings()
            ),
        )
    }
}
