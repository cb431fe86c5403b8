package top.myrest.myflow.qrcode

import com.fasterxml.jackson.annotation.JsonIgnore

import java.awt.Image
import java.io.File

import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.event.AppEvent

/**
 * 本地事件
 *
 * @param pin 动作关键字Pin
 * @param fileToSave 要保存的文件
 * @param fileToDecode 要解码的图片文件
 * @param imageToDecode 要解码的图片
 */
class QrcodeLocalEvent(

    val pin: ActionKeywordPin,
    val fileToSave: File?,

    val fileToDecode: File?,

    @field:JsonIgnore
    val imageToDecode: Image?

) : AppEvent
