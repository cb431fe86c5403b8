/*
 * Serves as the body of a Compose disposable effect that keeps the shared file list in step with
 * FileRenameLocalEvent messages; the listener it registers on the EventBus is handed to
 * ListenerDisposer, which removes it when the effect is disposed.
 */
package top.myrest.myflow.file.rename

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlin.Pair
import top.myrest.myflow.component.FuncPageScope
import top.myrest.myflow.event.BaseEventListener
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.event.EventExtraDetail

class FileRenameEffect(pageScope: FuncPageScope, files: SnapshotStateList<Pair<File, String>>, sortBy: MutableState<Int>) :
    (DisposableEffectScope) -> DisposableEffectResult {
    private val pageScope: FuncPageScope
    private val files: SnapshotStateList<Pair<File, String>>
    private val sortBy: MutableState<Int>

    init {
        this.pageScope = pageScope
        this.files = files
        this.sortBy = sortBy
    }

    override fun invoke(effectScope: DisposableEffectScope): DisposableEffectResult {
        val listener: BaseEventListener<*> = EventBus.addListener(
            FileRenameLocalEvent::class.java
        ) { _: EventExtraDetail, e: FileRenameLocalEvent ->
            if (e.pin != pageScope.pin) {
                // Events for another page's pin are ignored.
                return@addListener
            }
            // Clear runs first, so an event that has files and also has clear set replaces the
            // list instead of appending to it.
            if (e.clear) {
                files.clear()
            }
            if (e.files.isNotEmpty()) {
                // sortBy is read when the event arrives, not when the effect starts.
                files.uniqueAdd(e.files, sortBy.value)
            }
        }
        return ListenerDisposer(listener)
    }
}
