/*
 * Saves, searches and removes countdown documents, using the alias as the document id.
 */
package top.myrest.myflow.timing

import org.dizitart.no2.WriteResult
import org.dizitart.no2.objects.filters.ObjectFilters
import top.myrest.myflow.db.BaseRepo
import top.myrest.myflow.db.Page

object TimingCountRepo : BaseRepo<String, TimeCountdownDoc>(TimeCountdownDoc::class.java) {
    fun save(alias: String, endAt: Long) {
        saveDocById(TimeCountdownDoc(alias, endAt, System.currentTimeMillis()))
    }

    fun searchByAlias(alias: String, page: Page): List<TimeCountdownDoc> {
        // The wildcard text filter matches aliases containing the input, and results come newest
        // first by the updatedAt stamp set in save.
        val filters = ObjectFilters.text("id", "*$alias*")
        return getBy(filters, page.sortByDesc("updatedAt"))
    }

    fun removeByAlias(alias: String): WriteResult {
        return removeById(alias)
    }

}
