/*
 * Exercises the repo layer on a real Nitrite file with a Lucene text index. The first test drives
 * TimingCountRepo through save, update and remove on the global MyDb.db. It then checks that each
 * change was queued for sync in order and that the repo is registered by class name. The second
 * test uses a separate database to check fulltext updates when a record has two indexed fields.
 * Each test closes its database in finally.
 */
package top.myrest.myflow.db

import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.dizitart.no2.Document
import org.dizitart.no2.IndexOptions
import org.dizitart.no2.IndexType
import org.dizitart.no2.Nitrite
import org.dizitart.no2.filters.Filters
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import top.myrest.myflow.enumeration.DataModifyMethod
import top.myrest.myflow.timing.TimingCountRepo
import top.myrest.myflow.util.javaClassName

class BaseRepoTest {

    @TempDir
    lateinit var dir: Path

    @Test
    fun `a saved doc is found, updated and removed, and each change is queued for sync`() {
        // MyDb.db is process-wide, so the test puts a fresh database in its temp dir before any
        // repo call.
        MyDb.db = Nitrite.builder()
            .textIndexingService(NitriteLuceneService(dir.toString()))
            .filePath(dir.resolve("my.db").toString())
            .openOrCreate()
        try {
            // The queue is also process-wide; clearing it keeps changes left by other tests from
            // being counted below.
            MyDb.toSyncQueue.clear()

            TimingCountRepo.save("Tea break", 1000L)
            // "tea" matches the alias "Tea break" by word and regardless of case; the doc id is
            // the alias itself.
            assertEquals(listOf("Tea break" to 1000L), TimingCountRepo.searchByAlias("tea", Page(1, 10)).map { it.id to it.endAt })

            // saving the same alias again updates the doc instead of adding one
            TimingCountRepo.save("Tea break", 2000L)
            assertEquals(listOf("Tea break" to 2000L), TimingCountRepo.searchByAlias("break", Page(1, 10)).map { it.id to it.endAt })

            TimingCountRepo.removeByAlias("Tea break")
            assertTrue(TimingCountRepo.searchByAlias("tea", Page(1, 10)).isEmpty())

            // change events arrive on another thread
            val queued = mutableListOf<SyncData<Document>>()
            val until = System.currentTimeMillis() + 5000
            // Waits up to 5 s for the three changes; add returns true, so the elvis sleeps only
            // when poll found nothing.
            while (queued.size < 3 && System.currentTimeMillis() < until) {
                MyDb.toSyncQueue.poll()?.let { queued.add(it) } ?: Thread.sleep(20)
            }
            assertEquals(listOf(DataModifyMethod.ADD, DataModifyMethod.UPDATE, DataModifyMethod.DELETE), queued.map { it.method })
            // All three changes carry the repo's class name and the alias as the doc's id.
            assertTrue(queued.all { it.repoName == TimingCountRepo.javaClassName && it.doc["id"] == "Tea break" })
            assertEquals(TimingCountRepo, MyDb.repos[TimingCountRepo.javaClassName])
        } finally {
            MyDb.db.close()
        }
    }

    @Test
    fun `a record with two text fields is still found by the one left alone when the other changes`() {
        // This database is not MyDb.db, so no repo or sync queue is involved.
        val db = Nitrite.builder()
            .textIndexingService(NitriteLuceneService(dir.toString()))
            .filePath(dir.resolve("notes.db").toString())
            .openOrCreate()
        try {
            val notes = db.getCollection("notes")
            notes.createIndex("title", IndexOptions.indexOptions(IndexType.Fulltext))
            notes.createIndex("body", IndexOptions.indexOptions(IndexType.Fulltext))
            notes.insert(Document.createDocument("title", "Tea").put("body", "cake"))
            // The update document holds only body, so title keeps its value while body's index
            // entry is replaced.
            notes.update(Filters.text("body", "cake"), Document.createDocument("body", "scones"))
            assertEquals(listOf("scones"), notes.find(Filters.text("title", "tea")).map { it["body"] })
            assertEquals(listOf("Tea"), notes.find(Filters.text("body", "scones")).map { it["title"] })
            // The old body text must no longer match after the update.
            assertTrue(notes.find(Filters.text("body", "cake")).toList().isEmpty())
        } finally {
            db.close()
        }
    }
}
