package top.myrest.myflow.event

import java.io.File

/**
 * Asks for [file] to be opened in an image editor; [callback] runs if the file was changed.
 */
class ShouldOpenImageEditorEvent(val file: File, val callback: (() -> Unit)? = null) : AppEvent
