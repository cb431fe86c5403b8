/*
 * Supplies the placeholder for the current actionKeywordPin, looked up by its placeholderBundleId
 * in its plugin's language bundle; registers itself through cache when first initialised.
 */
package top.myrest.myflow.actionwindow

import top.myrest.myflow.action.ActionPlaceholderUpdater
import top.myrest.myflow.language.LanguageBundle
import top.myrest.myflow.plugin.Plugins

internal object PinnedPlaceholderUpdater : ActionPlaceholderUpdater() {

    init {
        cache(this)
    }

    override fun getPlaceholderValue(): String {
        val info = Plugins.getInfo(actionKeywordPin.pluginId)
        val bundle = info?.languageBundle
        return LanguageBundle.getById(bundle, actionKeywordPin.placeholderBundleId)
    }
}
