/*
 * Sorts ActionResult lists with a ResultReorderComparator built from the same list, and compares
 * the resulting order of actionIds. A single Nitrite database with Lucene text indexing lives in a
 * temp dir; it is opened before all tests and closed and deleted after them. The tests cover score
 * alone, equal scores with richer results, and usage stored in ActionResultWeightRepo. Each test
 * uses its own plugin id, so usage saved for one cannot reorder another in the shared database.
 */
package top.myrest.myflow.action

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import kotlin.test.assertEquals
import org.dizitart.no2.Nitrite
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import top.myrest.myflow.db.MyDb
import top.myrest.myflow.db.NitriteLuceneService

/**
 * One database for the class: the repository binds to the database it first reads.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ResultReorderComparatorTest {

    private val dir: Path = Files.createTempDirectory("weights")

    @BeforeAll
    fun openDb() {
        MyDb.db = Nitrite.builder()
            .textIndexingService(NitriteLuceneService(dir.toString()))
            .filePath(dir.resolve("my.db").toString())
            .openOrCreate()
    }

    @OptIn(ExperimentalPathApi::class)
    @AfterAll
    fun closeDb() {
        MyDb.db.close()
        // Deleted only after close, so the database and index files are no longer held open.
        dir.deleteRecursively()
    }

    /**
     * The comparator is given the list being sorted, and the output is cut down to actionIds so
     * the order reads as names.
     */
    private fun sort(list: List<ActionResult>) = list.sortedWith(ResultReorderComparator(list)).map { it.actionId }

    @Test
    fun `without usage the higher score comes first`() {
        val list = listOf(
            ActionResult("low", "plugin.a", 40),
            ActionResult("high", "plugin.a", 70),
            ActionResult("middle", "plugin.a", 55),
        )
        assertEquals(listOf("high", "middle", "low"), sort(list))
    }

    @Test
    fun `a result with a subtitle, logo and callbacks outranks a bare one of the same score`() {
        val list = listOf(
            ActionResult("bare", "plugin.b", 50),
            ActionResult("rich", "plugin.b", 50, logo = "logo.png", subtitle = "sub", callbacks = singleCallback()),
        )
        // The same score of 50 ties, and the result with a subtitle, logo and callbacks wins.
        assertEquals(listOf("rich", "bare"), sort(list))
    }

    @Test
    fun `recorded usage outranks a higher score`() {
        // weights are loaded once per plugin, so the usage is stored before the first sort
        ActionResultWeightRepo.saveDoc(ActionResultWeightFactorDoc("plugin.c", "used", executeCount = 3))
        val list = listOf(
            ActionResult("unused", "plugin.c", 80),
            ActionResult("used", "plugin.c", 60),
        )
        // An executeCount of 3 lifts the score-60 result above the unused score-80 one.
        assertEquals(listOf("used", "unused"), sort(list))
    }
}
