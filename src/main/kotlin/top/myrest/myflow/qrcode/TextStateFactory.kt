/*
 * Creates the page's text state from its argument. The action window for this pin is given the
 * same string before the state is built, and nothing is sent there when no action window provider
 * is set.
 */
package top.myrest.myflow.qrcode

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import top.myrest.myflow.component.Composes
import top.myrest.myflow.component.FuncPageScope

/**
 * 二维码文本内容对象的工厂
 *
 * @property scope 当前任务的[scope][FuncPageScope]
 * @constructor 创建一个二维码文本内容对象工厂
 */
internal class TextStateFactory(
    private val scope: FuncPageScope
) : () -> MutableState<String> {

    override fun invoke(): MutableState<String> {
        return (scope.arg?.toString() ?: "").let { content -> // 用参数(为空时用空串)设置二维码文本和tip
            Composes.actionWindowProvider?.setAction(scope.pin, content)
            mutableStateOf(content)
        }
    }

}
