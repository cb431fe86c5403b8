/*
 * Covers ClipboardRepo.searchText and its prefix arguments against four docs saved once into a
 * temporary Nitrite database. Three are texts copied on consecutive days, and one is a file list
 * that shares the third day. The database is opened before all tests and closed after them, and no
 * test writes to it, so the tests can run in any order. searchText returns a pair of the keyword
 * it built and the docs on the requested page.
 */
package top.myrest.myflow.clipboard

import cn.hutool.core.date.DateUtil
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.dizitart.no2.Nitrite
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir
import top.myrest.myflow.db.MyDb
import top.myrest.myflow.db.NitriteLuceneService
import top.myrest.myflow.db.Page
import top.myrest.myflow.enumeration.ClipboardContentType

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ClipboardRepoTest {

    /**
     * Copy times in epoch milliseconds, one day apart. The ct ranges below use the same yyyyMMdd
     * form.
     */
    private val day1 = DateUtil.parse("20240101 10:00:00", "yyyyMMdd HH:mm:ss").time
    private val day2 = DateUtil.parse("20240102 10:00:00", "yyyyMMdd HH:mm:ss").time
    private val day3 = DateUtil.parse("20240103 10:00:00", "yyyyMMdd HH:mm:ss").time

    @BeforeAll
    fun openDb(@TempDir dir: Path) {
        MyDb.db = Nitrite.builder()
            .textIndexingService(NitriteLuceneService(dir.toString()))
            .filePath(dir.resolve("my.db").toString())
            .openOrCreate()
        ClipboardRepo.saveDoc(ClipboardDoc("a", day1, ClipboardContentType.TEXT, "hello world", ""))
        ClipboardRepo.saveDoc(ClipboardDoc("b", day2, ClipboardContentType.TEXT, "say hello again", ""))
        ClipboardRepo.saveDoc(ClipboardDoc("c", day3, ClipboardContentType.TEXT, "other words", ""))
        // The file doc has no text, only a JSON path list, so it is brought in by type selection
        // rather than by a word search.
        ClipboardRepo.saveDoc(ClipboardDoc("f", day3, ClipboardContentType.FILE, "", "[\"/tmp/a.txt\"]"))
    }

    @AfterAll
    fun closeDb() {
        MyDb.db.close()
    }

    /**
     * Every search reads Page(1, 10), which holds all four docs in these tests.
     */
    private fun search(vararg args: String) = ClipboardRepo.searchText(args.toList(), Page(1, 10))

    @Test
    fun `type selects the kinds, off removes them and nothing is searched without a type`() {
        assertEquals(listOf("c", "b", "a"), search("type:text").second.map { it.id })
        assertEquals(setOf("a", "b", "c", "f"), search("type:text", "type:file").second.map { it.id }.toSet())
        assertEquals(listOf("f"), search("type:text", "type:file", "off:text").second.map { it.id })
        // Without a type argument nothing is found, even for a word that is in the texts.
        assertTrue(search("hello").second.isEmpty())
    }

    @Test
    fun `plain words are joined and made fuzzy, kw gives the keyword itself`() {
        val (keyword, docs) = search("hello", "type:text")
        // A plain word is wrapped in asterisks for fuzzy matching, so hello becomes *hello*.
        assertEquals("*hello*", keyword)
        assertEquals(listOf("b", "a"), docs.map { it.id })
        // kw:oth still finds doc c, whose text is other words.
        assertEquals(listOf("c"), search("kw:oth", "type:text").second.map { it.id })
    }

    @Test
    fun `sort and ct order and bound the copy time`() {
        assertEquals(listOf("a", "b", "c"), search("type:text", "sort:asc").second.map { it.id })
        // A later sort argument overrides an earlier one.
        assertEquals(listOf("c", "b", "a"), search("type:text", "sort:asc", "sort:desc").second.map { it.id })
        // A two-day range keeps the first two days. A single day acts as a lower bound, keeping
        // that day and the next.
        assertEquals(listOf("b", "a"), search("type:text", "ct:20240101-20240102").second.map { it.id })
        assertEquals(listOf("c", "b"), search("type:text", "ct:20240102").second.map { it.id })
        // an unparseable range is skipped
        assertEquals(3, search("type:text", "ct:2024-01-01").second.size)
    }
}
