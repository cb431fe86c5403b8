/*
 * Path plus directory flag; dispatched only to listeners of this exact class.
 */
package top.myrest.myflow.event

import java.nio.file.Path

class CreateFileEvent(val path: Path, val isDirectory: Boolean) : AppEvent
