/*
 * Fires the stored keyword handler's hot event, tagged as coming from the action box.
 */
package top.myrest.myflow.actionwindow

import top.myrest.myflow.action.PluginActionKeywordHandler
import top.myrest.myflow.enumeration.HotEventType

internal class TriggerHotEvent(
    private val handlerPair: PluginActionKeywordHandler,
) : () -> Unit {
    override fun invoke() {
        handlerPair.handler.triggerOnHotEvent(HotEventType.ACTION_BOX)
    }
}
