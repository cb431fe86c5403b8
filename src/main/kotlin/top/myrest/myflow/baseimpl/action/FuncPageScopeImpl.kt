package top.myrest.myflow.baseimpl.action

import androidx.compose.ui.Modifier
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.FuncPageScope

/**
 * Registers the page listeners under the pin id, in the maps of [ActionFuncPageResultImpl].
 */
class FuncPageScopeImpl(
    override val pin: ActionKeywordPin,
    override val arg: Any?,
) : FuncPageScope {

    override fun removeStateCacheOnUnpin(modifier: Modifier): Modifier {
        ActionFuncPageResultImpl.removeStats[pin.pinId] = true
        return modifier
    }

    override fun onActionTextChanged(modifier: Modifier, listener: (ActionParam) -> Unit): Modifier {
        ActionFuncPageResultImpl.textListeners[pin.pinId] = listener
        return modifier
    }

    override fun onFileChooserRequest(modifier: Modifier, listener: () -> Unit): Modifier {
        ActionFuncPageResultImpl.fileChooserListeners[pin.pinId] = listener
        return modifier
    }
}
