package top.myrest.myflow.file.rename

import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes

// sortBy: 10/11 = name ascending/descending, 20/21 = creation time ascending/descending
internal fun SnapshotStateList<Pair<File, String>>.sort(sortBy: Int) {
    // Any other sortBy value leaves the list unchanged.
    when (sortBy) {
        // Lowercasing makes name order ignore case.
        10 -> if (size > 1) sortBy { it.first.name.lowercase() }
        20 -> if (size > 1) sortBy { it.first.createAt() }
        11 -> if (size > 1) sortByDescending { it.first.name.lowercase() }
        21 -> if (size > 1) sortByDescending { it.first.createAt() }
    }
}

/**
 * An unreadable or deleted file throws IOException, aborting the whole sort.
 */
private fun File.createAt(): Long = Files.readAttributes(
    toPath(),
    BasicFileAttributes::class.java
).creationTime().toMillis()
