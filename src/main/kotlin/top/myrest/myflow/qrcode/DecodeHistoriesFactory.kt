/*
 * Each call returns a new, empty observable list of date and text pairs, so two calls never return
 * the same list.
 */
package top.myrest.myflow.qrcode

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.Date

/**
 * 二维码解析结果对象的工厂
 *
 * @constructor 创建二维码解析结果对象工厂
 */
internal object DecodeHistoriesFactory : () -> SnapshotStateList<Pair<Date, String>> {

    override fun invoke(): SnapshotStateList<Pair<Date, String>> = mutableStateListOf()

}
