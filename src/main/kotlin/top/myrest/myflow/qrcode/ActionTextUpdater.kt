/*
 * Handles each ActionParam by writing its originAction into the given Compose text state,
 * replacing whatever text it held.
 */
package top.myrest.myflow.qrcode

import androidx.compose.runtime.MutableState
import top.myrest.myflow.action.ActionParam

/**
 * Action文本更新器
 *
 * @property text 主要信息文本
 * @constructor 构造一个Action文本更新器
 */
internal class ActionTextUpdater(
    private val text: MutableState<String>,
) : (ActionParam) -> Unit {

    override fun invoke(it: ActionParam) {
        text.value = it.originAction
    }

}
