/*
 * Turns a drop on a DroppableArea into a call to one listener registered under the area's class
 * name.
 */
package top.myrest.myflow.component

import java.awt.datatransfer.DataFlavor
import java.awt.dnd.DnDConstants
import java.awt.dnd.DropTarget
import java.awt.dnd.DropTargetDropEvent
import java.io.File

/**
 * Drop target of a DroppableArea: hands dropped files, text or other data to the listeners cached
 * under [invokedClassName].
 */
class MyDropTarget(private val invokedClassName: String) : DropTarget() {

    /**
     * Synchronized, so overlapping drops on this target are handled one at a time.
     */
    @Synchronized
    override fun drop(event: DropTargetDropEvent) {
        event.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE)
        val transferable = event.transferable
        when {
            // Files win over text, and text wins over the raw transferable; a flavor counts only
            // if a listener of that kind is registered, otherwise the next case is tried.
            transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor) && fileListenerCache.containsKey(invokedClassName) -> {
                // Entries that are not File objects are left out.
                val files = (transferable.getTransferData(DataFlavor.javaFileListFlavor) as List<*>).filterIsInstance<File>()
                fileListenerCache[invokedClassName]?.invoke(files)
            }
            transferable.isDataFlavorSupported(DataFlavor.stringFlavor) && textListenerCache.containsKey(invokedClassName) -> {
                textListenerCache[invokedClassName]?.invoke(transferable.getTransferData(DataFlavor.stringFlavor) as String)
            }
            else -> listenerCache[invokedClassName]?.invoke(transferable)
        }
        // Completion is reported as successful whatever the listener did.
        event.dropComplete(true)
    }
}
