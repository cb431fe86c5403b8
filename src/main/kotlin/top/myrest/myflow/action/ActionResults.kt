/*
 * Builds a copyable color result whose title shows the hex value and its RGBA components.
 */
package top.myrest.myflow.action

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import java.util.Locale
import top.myrest.myflow.AppInfo
import top.myrest.myflow.enumeration.ActionMethod
import top.myrest.myflow.util.toHex

/**
 * 将颜色转换为可复制其十六进制值的结果
 */
fun Color.asResult(score:Int) : ActionResult {
    // Takes the first eight hex digits of the packed color value and adds a 0x prefix. The slices
    // below start at index 2 to skip that prefix.
    val hex = this.value.toLong().toHex().substring(0, 8).uppercase(Locale.ROOT).let { "0x$it" }
    // Digit pairs are read in order as alpha, red, green and blue. For example, 0xFF102030 gives
    // a=255, r=16, g=32 and b=48.
    val a = Integer.parseInt(hex.substring(2, 4), 16)
    val r = Integer.parseInt(hex.substring(4, 6), 16)
    val g = Integer.parseInt(hex.substring(6, 8), 16)
    val b = Integer.parseInt(hex.substring(8, 10), 16)

    return ActionResult(
        actionId = "color",
        score = score,
        logo = ColorPainter(this),
        title = listOf(getPlain("HEX: $hex, RGBA($r, $g, $b, $a)")),
        subtitle = AppInfo.currLanguageBundle.shared.copyResult,
        result = hex,
        callbacks = singleCallback(AppInfo.currLanguageBundle.shared.copy, actionMethod = ActionMethod.COPY_RESULT)
    )
}
