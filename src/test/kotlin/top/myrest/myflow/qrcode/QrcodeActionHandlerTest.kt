package top.myrest.myflow.qrcode

import cn.hutool.extra.qrcode.QrCodeUtil
import java.awt.image.BufferedImage
import kotlin.test.Test
import kotlin.test.assertEquals
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.enumeration.ActionArgType

class QrcodeActionHandlerTest {

    private fun query(vararg args: String) = QrcodeActionHandler().queryAction(
        ActionParam("qr", args.map { ActionParam.Arg(it, ActionArgType.STRING) }, args.joinToString(" "))
    )

    @Test
    fun `the generated code decodes back to the typed text`() {
        val result = query("hello", "QR", "世界").single()
        val image = result.result as BufferedImage
        assertEquals(300, image.width)
        assertEquals("hello QR 世界", QrCodeUtil.decode(image))
    }

    @Test
    fun `empty input offers the page`() {
        val result = query().single()
        assertEquals("qrcode", result.actionId)
        assertEquals("logos/qrcode.png", result.logo)
    }
}
