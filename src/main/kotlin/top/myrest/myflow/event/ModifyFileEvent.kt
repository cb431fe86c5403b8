/*
 * Path and directory flag of a modified entry; it has its own listeners, separate from the create
 * and delete events.
 */
package top.myrest.myflow.event

import java.nio.file.Path

class ModifyFileEvent(val path: Path, val isDirectory: Boolean) : AppEvent
