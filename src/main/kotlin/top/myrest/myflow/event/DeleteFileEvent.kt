/*
 * Same shape as CreateFileEvent, but EventBus delivers it to its own listeners.
 */
package top.myrest.myflow.event

import java.nio.file.Path

class DeleteFileEvent(val path: Path, val isDirectory: Boolean) : AppEvent
