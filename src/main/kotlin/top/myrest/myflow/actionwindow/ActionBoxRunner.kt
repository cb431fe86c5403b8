/*
 * Looks up the item's keyword handler and, when one exists, fires its hot event under the owning
 * plugin's loader.
 */
package top.myrest.myflow.actionwindow

import top.myrest.myflow.plugin.Plugins

internal class ActionBoxRunner(
    private val item: ActionBoxProps,
) : () -> Unit {
    override fun invoke() {
        Plugins.getActionHandler(item.keywordProps.handler)?.let { handlerPair ->
            Plugins.runWithLoader(Plugins.getInfo(handlerPair.pluginId), TriggerHotEvent(handlerPair))
        }
    }
}
