/*
 * Serves as the Compose effect's cleanup result: when the effect is disposed, it unregisters the
 * event listener it was given.
 */
package top.myrest.myflow.file.rename

import androidx.compose.runtime.DisposableEffectResult
import top.myrest.myflow.event.BaseEventListener

class ListenerDisposer(listener: BaseEventListener<*>) : DisposableEffectResult {
    private val listener: BaseEventListener<*>

    init {
        this.listener = listener
    }

    override fun dispose() {
        listener.unlisten()
    }
}
