package top.myrest.myflow.qrcode

import androidx.compose.runtime.MutableState

/**
 * 二维码尺寸更新器
 *
 * @property size 二维码尺寸
 * @constructor 构造一个二维码尺寸更新器
 */
internal class SizeUpdater(
    private val size: MutableState<Float>,
) : (Float) -> Unit {

    override fun invoke(it: Float) {
        // The value is stored without a range check. Saving truncates it to whole pixels.
        size.value = it
    }

}
