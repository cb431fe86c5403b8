/*
 * Turns a 1-based page number and a page size into Nitrite FindOptions that sort, skip and limit.
 */
package top.myrest.myflow.db

import org.dizitart.no2.FindOptions
import org.dizitart.no2.SortOrder

/**
 * Page [page] (counted from 1) of [size] documents.
 */
class Page(val page: Int, val size: Int) {

    fun sortBy(field: String, order: SortOrder): FindOptions {
        // The offset is (page - 1) * size, so page 3 of size 20 skips 40 documents and takes the
        // next 20.
        return FindOptions.sort(field, order).thenLimit((page - 1) * size, size)
    }

    fun sortByDesc(field: String): FindOptions {
        return sortBy(field, SortOrder.Descending)
    }
}
