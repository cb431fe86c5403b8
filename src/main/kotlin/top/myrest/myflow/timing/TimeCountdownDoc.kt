/*
 * Stored countdown keyed by alias, holding end and last-update epoch millis; the full-text index
 * on id backs wildcard alias search.
 */
package top.myrest.myflow.timing

import org.dizitart.no2.IndexType
import org.dizitart.no2.objects.InheritIndices
import org.dizitart.no2.objects.Index
import org.dizitart.no2.objects.Indices
import top.myrest.myflow.db.BaseDoc

@Indices(
    Index("id", IndexType.Fulltext),
)
@InheritIndices
class TimeCountdownDoc(id: String, var endAt: Long, var updatedAt: Long) : BaseDoc<String>(id) {

}
