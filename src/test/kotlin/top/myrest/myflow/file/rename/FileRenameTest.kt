/*
 * Exercises bulk renaming in three ways: the function page is drawn off-screen once to catch
 * composition errors, and the file list model and preview functions are driven directly.
 * FilesFactory holds pairs of a file and its proposed new name. PreviewNewName and previewFilename
 * only fill in the second element. RenameAllAction is the step that moves files on disk, and the
 * list still shows the new names afterwards.
 */
package top.myrest.myflow.file.rename

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.runtime.mutableStateOf
import cn.hutool.core.io.FileUtil
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import top.myrest.myflow.baseimpl.action.ActionFuncPageResultImpl

class FileRenameTest {

    private val dir: File = Files.createTempDirectory("flow-rename").toFile()

    @AfterTest
    fun cleanUp() {
        FileUtil.del(dir)
    }

    @Test
    fun thePageDrawsWithEachOfItsRememberedValues() {
        val page = ActionFuncPageResultImpl("test.rename", getRenameFuncPageResult())
        // ImageComposeScene composes without a window. render fails the test if composition
        // throws, and close releases the scene.
        ImageComposeScene(800, 400) { page.content() }.run {
            render()
            close()
        }
    }

    @Test
    fun counterReplacesTheMatchedTextThenRenamesOnDisk() {
        val b = File(dir, "a_two.txt").apply { writeText("b") }
        val a = File(dir, "a_one.txt").apply { writeText("a") }
        val files = FilesFactory()
        // Name order, so the counter follows a_one, a_two.
        files.uniqueAdd(listOf(b, a, File(dir, "a_one.txt")), 10)
        assertEquals(listOf("a_one.txt", "a_two.txt"), files.map { it.first.name })

        // The "07" text is counted up per file in list order, with the matched "a_" replaced:
        // a_one.txt becomes 07one.txt and a_two.txt becomes 08two.txt.
        val renameArgs = mutableStateListOf(2 to "07")
        PreviewNewName(
            files = files,
            renameArgs = renameArgs,
            valueState = mutableStateOf("a_"),
            replaceAllState = mutableStateOf(true),
            ignoreCaseState = mutableStateOf(true),
            matchRegexState = mutableStateOf(false),
            filenameModeState = mutableStateOf(1),
            replaceModeState = mutableStateOf(2),
        )()
        // The preview is invoked as a function and writes only the proposed names. No file has
        // moved yet.
        assertEquals(listOf("07one.txt", "08two.txt"), files.map { it.second })

        RenameAllAction(files)()
        // The old names are gone from the folder. Reading "a" back from 07one.txt shows each file
        // kept its own content.
        assertEquals(setOf("07one.txt", "08two.txt"), dir.list()!!.toSet())
        assertEquals("a", File(dir, "07one.txt").readText())
        assertEquals(listOf("07one.txt", "08two.txt"), files.map { it.second })
    }

    @Test
    fun fixedTextIsAppendedToTheNameOrInsertedAtAnIndex() {
        val f = File(dir, "photo.jpg").apply { writeText("p") }
        // A single pair whose proposed name starts out as the current name.
        val files = FilesFactory().apply { add(f to f.name) }
        val args = mutableStateListOf(1 to "_x")
        // With an empty position, "_x" goes at the end of the base name, before the extension:
        // photo.jpg becomes photo_x.jpg.
        previewFilename(files, "", false, false, false, 1, 4, args)
        assertEquals("photo_x.jpg", files[0].second)
        // With position "2", the text goes after the second character of the base name: ph + _x +
        // oto gives ph_xoto.jpg.
        previewFilename(files, "2", false, false, false, 1, 3, args)
        assertEquals("ph_xoto.jpg", files[0].second)
        // previewFilename changes only the proposed name, so the file keeps its original name on
        // disk.
        assertTrue(f.exists())
        assertFalse(File(dir, "photo_x.jpg").exists())
    }
}
