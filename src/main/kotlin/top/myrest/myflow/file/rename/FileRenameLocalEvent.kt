package top.myrest.myflow.file.rename

import java.io.File

import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.event.AppEvent

/**
 * 文件重命名局部事件
 */
internal class FileRenameLocalEvent(val pin: ActionKeywordPin, val clear: Boolean, val files: List<File>) : AppEvent
