/*
 * Checks Searches.searchFile against a small fixed tree that is indexed once for the class. It
 * covers plain substrings, wildcards, folder path patterns, a trailing slash, and extra filter
 * arguments for type, modification time and length. The file helper writes exactly size bytes of
 * 'x', so lengths are known, and every result is compared by canonical path. AppInfo.appDir is
 * swapped for a temp folder for the class and restored in cleanUp after the searcher is closed.
 */
package top.myrest.myflow.file.searcher

import cn.hutool.core.date.DateUtil
import cn.hutool.core.io.FileUtil
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import top.myrest.myflow.AppInfo

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SearchesTest {

    private lateinit var appDir: File
    private lateinit var dataDir: File
    private lateinit var originAppDir: String

    private fun file(path: String, size: Int = 4): File {
        val f = File(dataDir, path)
        f.parentFile.mkdirs()
        f.writeBytes(ByteArray(size) { 'x'.code.toByte() })
        return f
    }

    private fun search(keyword: String, vararg args: String): Set<String> {
        // Only the file list in the second element of the returned pair is checked, as a set, so
        // result order does not matter.
        return Searches.searchFile(keyword, args.toList(), 50).second.map { it.canonicalPath }.toSet()
    }

    /**
     * Expected paths go through canonicalPath as well, so both sides of each comparison have the
     * same form.
     */
    private fun paths(vararg path: String): Set<String> = path.map { File(dataDir, it).canonicalPath }.toSet()

    @BeforeAll
    fun indexFolder() {
        // The index goes under the app dir, which the indexer skips, so the files live elsewhere.
        originAppDir = AppInfo.appDir
        appDir = Files.createTempDirectory("flow-app").toFile()
        dataDir = Files.createTempDirectory("flow-data").toFile()
        AppInfo.appDir = appDir.canonicalPath
        // At 2048 bytes this is the only file inside len:1kb-3kb, since every other file is 4
        // bytes.
        file("docs/report_2023.txt", 2048)
        file("docs/notes.md")
        // The modification time is set back so this is the only file inside the mt range tested
        // below.
        file("docs/archive/report_old.txt").setLastModified(DateUtil.parseDateTime("2020-01-15 12:00:00").time)
        file("images/report.png")
        file("misc/hello.bin")
        // A folder name with dots and brackets, to check that these characters in a keyword match
        // literally.
        file("v1.0(old)/notes.txt")
        // An empty folder, so that type filters and the trailing slash have a directory to tell
        // apart from files.
        File(dataDir, "reports").mkdirs()
        Indexes.createIndex(listOf(dataDir))
    }

    @AfterAll
    fun cleanUp() {
        Searches.closeSearcher()
        AppInfo.appDir = originAppDir
        FileUtil.del(appDir)
        FileUtil.del(dataDir)
    }

    @Test
    fun nameSearchFindsEveryNameContainingTheKeyword() {
        // The keyword matches anywhere in a name, at any depth, and directories are included.
        assertEquals(
            paths("docs/report_2023.txt", "docs/archive/report_old.txt", "images/report.png", "reports"),
            search("report"),
        )
        // * spans any run of characters within a name: "hel", then "lo.", then "bin".
        assertEquals(paths("misc/hello.bin"), search("hel*bin"))
    }

    @Test
    fun pathPatternsNarrowByFolders() {
        // ** accepts zero or more folders between docs and the name, so both reports match. A
        // single * needs exactly one folder, which leaves only the archive one.
        assertEquals(paths("docs/report_2023.txt", "docs/archive/report_old.txt"), search("docs/**/report"))
        assertEquals(paths("docs/archive/report_old.txt"), search("docs/*/report"))
        // ? stands for exactly one character.
        assertEquals(paths("images/report.png"), search("im?ges/report"))
        // A trailing slash limits matches to directories.
        assertEquals(paths("reports"), search("report/"))
        assertEquals(paths("v1.0(old)/notes.txt"), search("v1.0(old)/notes"))
    }

    @Test
    fun typeFiltersAndRanges() {
        // "dir" keeps only directories and "file" keeps only files.
        assertEquals(paths("reports"), search("report", "dir"))
        assertEquals(paths("docs/report_2023.txt", "docs/archive/report_old.txt", "images/report.png"), search("report", "file"))
        assertEquals(paths("docs/archive/report_old.txt"), search("report", "mt:20200101-20200131"))
        assertEquals(paths("docs/report_2023.txt"), search("report", "len:1kb-3kb"))
        // An argument the searcher does not know yields no results.
        assertEquals(emptySet(), search("report", "unknown"))
    }
}
