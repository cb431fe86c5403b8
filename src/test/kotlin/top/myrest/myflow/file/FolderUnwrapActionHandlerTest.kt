/*
 * Tests FolderUnwrapActionHandler on real files in a temp directory. For a folder argument, the
 * handler offers one result whose first callback moves every file found at any depth up into the
 * folder's parent. The emptied subfolders are kept. A file whose name is already taken in the
 * parent stays where it is while the others still move.
 */
package top.myrest.myflow.file

import cn.hutool.core.io.FileUtil
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.enumeration.ActionArgType

class FolderUnwrapActionHandlerTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own temp directory, deleted
     * after it.
     */
    private val root: File = Files.createTempDirectory("flow-unwrap").toFile()

    @AfterTest
    fun cleanUp() {
        FileUtil.del(root)
    }

    @Test
    fun nestedFilesMoveUpIntoTheParent() {
        val folder = File(root, "box")
        File(folder, "sub/deep").mkdirs()
        File(folder, "a.txt").writeText("a")
        File(folder, "sub/b.txt").writeText("b")
        File(folder, "sub/deep/c.txt").writeText("c")

        val results = FolderUnwrapActionHandler().queryArgAction(
            ActionParam("unwrap", listOf(ActionParam.Arg(folder, ActionArgType.FILE)))
        )
        assertEquals(1, results.size)
        // The callback receives the folder itself.
        results[0].callbacks[0].actionCallback!!.invoke(folder)

        // All three files, including the one two levels down, now sit next to box.
        assertEquals(setOf("a.txt", "b.txt", "c.txt", "box"), root.list()!!.toSet())
        assertEquals("c", File(root, "c.txt").readText())
        // The emptied folders stay.
        assertTrue(File(folder, "sub/deep").isDirectory)
        // loopFiles counts only files, so 0 means nothing is left inside box.
        assertEquals(0, FileUtil.loopFiles(folder).size)
    }

    @Test
    fun aNameTakenInTheParentStaysAndTheRestMove() {
        val folder = File(root, "box")
        File(folder, "sub").mkdirs()
        File(root, "a.txt").writeText("old")
        File(folder, "a.txt").writeText("a")
        File(folder, "sub/b.txt").writeText("b")

        FolderUnwrapActionHandler().queryArgAction(
            ActionParam("unwrap", listOf(ActionParam.Arg(folder, ActionArgType.FILE)))
        )[0].callbacks[0].actionCallback!!.invoke(folder)

        // The parent's existing a.txt keeps its content, and the folder's a.txt is not moved.
        assertEquals("old", File(root, "a.txt").readText())
        assertEquals("a", File(folder, "a.txt").readText())
        assertEquals("b", File(root, "b.txt").readText())
    }
}
