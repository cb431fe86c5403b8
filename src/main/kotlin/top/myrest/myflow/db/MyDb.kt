/*
 * Gives central access to the embedded Nitrite database: it hands out object repositories, saves
 * documents by id or by filter, and numbers auto-increment documents. The repository of a
 * registered repo is used first, so that repo's change listeners see the writes. Other doc classes
 * get a repository cached here until db is reassigned. It also owns the two concurrent queues that
 * carry sync changes out and in.
 */
package top.myrest.myflow.db

import java.util.Queue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import org.dizitart.no2.Document
import org.dizitart.no2.FindOptions
import org.dizitart.no2.Nitrite
import org.dizitart.no2.SortOrder
import org.dizitart.no2.objects.ObjectFilter
import org.dizitart.no2.objects.ObjectRepository
import org.dizitart.no2.objects.filters.ObjectFilters

object MyDb {

    /**
     * Repositories opened here for doc classes that no registered repo serves, by doc class.
     */
    private val repositories = ConcurrentHashMap<Class<*>, ObjectRepository<*>>()

    /**
     * The open database, null until it is opened.
     */
    @Volatile
    var idb: Nitrite? = null

    /**
     * Reading before a database is assigned throws. Assigning clears the cached repositories,
     * which came from the previous database.
     */
    var db: Nitrite
        get() = idb ?: throw IllegalStateException("database is not opened")
        set(value) {
            idb = value
            repositories.clear()
        }

    /**
     * Repositories taking part in data sync, by class name.
     */
    val repos: MutableMap<String, BaseRepo<*, *>> = ConcurrentHashMap()

    /**
     * Local changes waiting to be sent to other devices.
     */
    val toSyncQueue: Queue<SyncData<Document>> = ConcurrentLinkedQueue()

    /**
     * Lines received from other devices, waiting to be applied.
     */
    val syncFromQueue: Queue<String> = ConcurrentLinkedQueue()

    /**
     * Skips no documents and returns at most one.
     */
    val oneResultLimitOption: FindOptions = FindOptions.limit(0, 1)

    /**
     * Escapes the wildcard characters of the full-text index, so that the text matches only
     * itself.
     */
    fun optimizeForLuceneQuery(content: String): String {
        // For example, a*b? becomes a\*b\?, and a lone backslash becomes two backslashes; every
        // other character passes unchanged.
        val sb = StringBuilder()
        for (c in content) {
            if (c == '\\' || c == '*' || c == '?') {
                sb.append('\\')
            }
            sb.append(c)
        }
        return sb.toString()
    }

    /**
     * Loads the cursor into a list, so every matching document is read at once.
     */
    fun <T : Any> getBy(filters: ObjectFilter, options: FindOptions, docClass: Class<T>): List<T> {
        return getRepository(docClass).find(filters, options).toList()
    }

    /**
     * Synchronized on MyDb, so two calls cannot both read the same highest id before either
     * inserts.
     */
    @Synchronized
    fun <T : BaseDoc<*>> insertDoc(doc: T) {
        assignId(doc)
        getRepository(doc).insert(doc)
    }

    /**
     * Inserts a document without id (giving an [AutoIncrementDoc] its number), else saves it by
     * its id.
     */
    fun <T : BaseDoc<*>> saveDoc(doc: T, isFullTextIndexedId: Boolean) {
        if (doc.id == null) {
            insertDoc(doc)
        } else {
            saveDocById(doc, isFullTextIndexedId)
        }
    }

    /**
     * Updates the document with the same id, or inserts it when there is none. A full-text
     * indexed id is matched through the text index.
     */
    fun <T : BaseDoc<*>> saveDocById(doc: T, isFullTextIndexedId: Boolean) {
        val id = doc.id
        if (id == null) {
            insertDoc(doc)
            return
        }
        // A text filter goes through the full-text index, so the id is escaped first; otherwise
        // the id must match exactly.
        val filter = if (isFullTextIndexedId) {
            ObjectFilters.text("id", optimizeForLuceneQuery(id.toString()))
        } else {
            ObjectFilters.eq("id", id)
        }
        saveDocBy(doc, filter)
    }

    /**
     * Updates the documents matching [filters] with the fields of [doc], or inserts it when none
     * matches.
     */
    fun <T : Any> saveDocBy(doc: T, filters: ObjectFilter) {
        // The third argument makes this an upsert: doc is inserted when no document matches.
        getRepository(doc).update(filters, doc, true)
    }

    private fun <T : Any> getRepository(doc: T): ObjectRepository<T> {
        return getRepository(doc.javaClass)
    }

    /**
     * Nitrite opens a new repository, with its own change listeners, on every call. Writes go
     * through the repository of the registered repo for the doc class, so that its listener sees
     * them.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> getRepository(docClass: Class<T>): ObjectRepository<T> {
        // Scans the registered repos by doc class, and the first match wins.
        val repo = repos.values.firstOrNull { it.docClass == docClass }
        if (repo != null) {
            return repo.getObjectRepository() as ObjectRepository<T>
        }
        // computeIfAbsent opens the repository of each unregistered class once per database, and
        // later calls reuse it.
        return repositories.computeIfAbsent(docClass) { db.getRepository(docClass) } as ObjectRepository<T>
    }

    private fun assignId(doc: BaseDoc<*>) {
        if (doc is AutoIncrementDoc && doc.id == null) {
            // Reads the highest stored id by sorting descending and taking one document. An empty
            // repository gives null, so the first id is 1; with ids 1, 2 and 7 stored, the next is
            // 8.
            val last = getRepository(doc).find(FindOptions.sort("id", SortOrder.Descending).thenLimit(0, 1)).firstOrDefault()
            doc.id = (last?.id ?: 0) + 1
        }
    }
}
