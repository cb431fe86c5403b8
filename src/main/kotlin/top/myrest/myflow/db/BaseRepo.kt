/*
 * Generic base for repositories on the embedded Nitrite database that sends local changes to a
 * sync queue and applies incoming synced changes. When sync is enabled, construction registers the
 * repo in MyDb.repos and attaches a change listener. The listener is attached at once, or on
 * AppStartedEvent if MyDb.idb is still null. Local inserts, updates and removes pass through
 * onSyncTo into MyDb.toSyncQueue, and the last queued doc is kept in preSyncToRef. onSyncFrom
 * skips an incoming doc equal to that one and otherwise saves or removes it. Reads and writes
 * mostly delegate to MyDb, passing whether the id is full-text indexed.
 */
package top.myrest.myflow.db

import java.util.concurrent.atomic.AtomicReference
import org.dizitart.no2.FindOptions
import org.dizitart.no2.IndexType
import org.dizitart.no2.SortOrder
import org.dizitart.no2.WriteResult
import org.dizitart.no2.event.ChangeListener
import org.dizitart.no2.event.ChangeType
import org.dizitart.no2.event.ChangedItem
import org.dizitart.no2.objects.Indices
import org.dizitart.no2.objects.ObjectFilter
import org.dizitart.no2.objects.ObjectRepository
import org.dizitart.no2.objects.filters.ObjectFilters
import top.myrest.myflow.enumeration.DataModifyMethod
import top.myrest.myflow.event.AppStartedEvent
import top.myrest.myflow.event.EventBus.addSimpleListener
import top.myrest.myflow.util.Jackson.jsonMapper
import top.myrest.myflow.util.Jackson.toJsonString
import top.myrest.myflow.util.javaClassName

abstract class BaseRepo<ID : Comparable<ID>, T : BaseDoc<ID>>(val docClass: Class<T>, val enableDataSync: Boolean = true) {
    /**
     * Sends every changed item of a change batch to onSyncTo, one at a time.
     */
    protected val listener = ChangeListener { changeInfo ->
        changeInfo.changedItems.forEach(this::onSyncTo)
    }
    /**
     * Resolved on first access, so when MyDb.idb is null the init block does not touch MyDb.db
     * until AppStartedEvent fires.
     */
    protected val repo: ObjectRepository<T> by lazy {
        MyDb.db.getRepository(docClass)
    }

    // last doc queued for sync, so that its echo coming back is ignored in onSyncFrom
    protected val preSyncToRef = AtomicReference<T?>()
    /**
     * Set once in init; decides whether removeById matches the id by text search or by equality,
     * and is passed to MyDb's save helpers.
     */
    protected var isFullTextIndexedId: Boolean

    init {
        if (enableDataSync) {
            MyDb.repos[this.javaClassName] = this
            if (MyDb.idb == null) {
                AppStartedEvent::class.java.addSimpleListener {
                    repo.register(listener)
                }
            } else {
                repo.register(listener)
            }
        }
        var isFullTextIndexedId = false
        val indices = docClass.getAnnotation(Indices::class.java)
        if (indices != null) {
            for (index in indices.value) {
                // Only an index on "id" of type Fulltext sets the flag; for example, a Unique
                // index on "id" leaves it false.
                if (index.value == "id" && index.type == IndexType.Fulltext) {
                    isFullTextIndexedId = true
                    break
                }
            }
        }
        this.isFullTextIndexedId = isFullTextIndexedId
    }

    protected val idAscOption = FindOptions.sort("id", SortOrder.Ascending)
    protected val idDescOption = FindOptions.sort("id", SortOrder.Descending)

    @Suppress("SameParameterValue")
    protected fun ascOpt(field: String): FindOptions {
        return FindOptions.sort(field, SortOrder.Ascending)
    }

    @Suppress("SameParameterValue")
    protected fun descOpt(field: String): FindOptions {
        return FindOptions.sort(field, SortOrder.Descending)
    }

    @Suppress("MemberVisibilityCanBePrivate")
    open fun onSyncTo(item: ChangedItem) {
        if (!enableDataSync) {
            return
        }
        // INSERT, UPDATE and REMOVE map to ADD, UPDATE and DELETE; any other change type yields
        // null and nothing is queued.
        val syncData = when (item.changeType) {
            ChangeType.INSERT -> SyncData(this.javaClassName, item.changeTimestamp, DataModifyMethod.ADD, item.document)
            ChangeType.UPDATE -> SyncData(this.javaClassName, item.changeTimestamp, DataModifyMethod.UPDATE, item.document)
            ChangeType.REMOVE -> SyncData(this.javaClassName, item.changeTimestamp, DataModifyMethod.DELETE, item.document)
            else -> null
        }
        if (syncData != null) {
            // The raw document is converted to T through JSON, so the same type is compared in
            // onSyncFrom. Each queued change overwrites the previous one.
            val doc = jsonMapper.readValue(toJsonString(syncData.doc), docClass)
            preSyncToRef.set(doc)
            MyDb.toSyncQueue.offer(syncData)
        }
    }

    open fun optimizeForLuceneQuery(content: String): String {
        return MyDb.optimizeForLuceneQuery(content)
    }

    open fun getObjectRepository(): ObjectRepository<T> {
        return repo
    }

    open fun insertDoc(doc: T) {
        MyDb.insertDoc(doc)
    }

    @Suppress("IfThenToElvis", "UNCHECKED_CAST")
    open fun removeById(id: ID): WriteResult {
        // A full-text indexed id is matched with a text filter on its optimized string form
        // instead of an equality filter.
        if (isFullTextIndexedId) {
            return removeBy(ObjectFilters.text("id", optimizeForLuceneQuery(id.toString())))
        } else {
            return removeBy(ObjectFilters.eq("id", id))
        }
    }

    open fun removeBy(filters: ObjectFilter): WriteResult {
        return repo.remove(filters)
    }

    open fun saveDocById(doc: T) {
        MyDb.saveDocById(doc, isFullTextIndexedId)
    }

    open fun saveDoc(doc: T) {
        MyDb.saveDoc(doc, isFullTextIndexedId)
    }

    open fun saveDocBy(doc: T, filters: ObjectFilter) {
        MyDb.saveDocBy(doc, filters)
    }

    @Suppress("UNCHECKED_CAST", "IfThenToElvis")
    open fun getById(id: ID): T? {
        return getOne(ObjectFilters.eq("id", id))
    }

    open fun getAll(): List<T> {
        return repo.find().toList()
    }

    open fun getOne(filters: ObjectFilter): T? {
        // Limits the query to one result, so at most one doc is read; null when nothing matches.
        return getBy(filters, MyDb.oneResultLimitOption).firstOrNull()
    }

    open fun getBy(filters: ObjectFilter, options: FindOptions): List<T> {
        return MyDb.getBy(filters, options, docClass)
    }

    open fun onSyncFrom(syncData: SyncData<String>) {
        val doc = jsonMapper.readValue(syncData.doc, docClass)
        // Relies on T's equals to drop the echo of the last doc this repo queued; earlier queued
        // docs are no longer remembered.
        if (doc != preSyncToRef.get()) {
            onSyncFrom(syncData.method, doc)
        }
    }

    open fun onSyncFrom(method: DataModifyMethod, doc: T) {
        when (method) {
            // ADD and UPDATE both save by id, so an incoming add for an existing id behaves as an
            // update.
            DataModifyMethod.UPDATE -> saveDocById(doc)
            DataModifyMethod.ADD -> saveDocById(doc)
            DataModifyMethod.DELETE -> {
                // A DELETE whose doc has a null id is ignored.
                if (doc.id != null) {
                    removeById(doc.id!!)
                }
            }

            else -> {}
        }
    }
}
