/*
 * Each call returns a new observable size state whose starting value is 300.
 */
package top.myrest.myflow.qrcode

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * 二维码尺寸对象工厂
 *
 * @constructor 创建一个二维码尺寸对象工厂
 */
internal object SizeStateFactory : () -> MutableState<Float> {

    override fun invoke(): MutableState<Float> = mutableStateOf(300.0f)

}
