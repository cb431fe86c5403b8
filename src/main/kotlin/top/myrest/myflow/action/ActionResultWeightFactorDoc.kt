/*
 * Holds persisted weighting counters for one plugin action, indexed by pluginId; update bumps the
 * execution and suggestion counts along with their timestamps.
 */
package top.myrest.myflow.action

import java.lang.System.currentTimeMillis
import org.dizitart.no2.IndexType
import org.dizitart.no2.objects.Index
import org.dizitart.no2.objects.Indices
import org.dizitart.no2.objects.InheritIndices
import top.myrest.myflow.db.AutoIncrementDoc

@InheritIndices
@Indices(
    Index(value = "pluginId", type = IndexType.NonUnique)
)
data class ActionResultWeightFactorDoc(
    var pluginId: String,
    var actionId: String,
    var executeCount: Int = 0,
    var lastExecuteAt: Long = currentTimeMillis(),
    var suggestCount: Int = 0,
    var lastSuggestAt: Long = currentTimeMillis(),
) : AutoIncrementDoc() {
    /**
     * Only positive steps change a counter and its timestamp; e.g. update(1, 0) on executeCount 3
     * gives 4 and leaves the suggestion fields unchanged. It returns this so callers can pass the
     * result straight to saving.
     */
    fun update(executeStep: Int, suggestionStep: Int): ActionResultWeightFactorDoc {
        val now = currentTimeMillis()
        if (executeStep > 0){
            executeCount += executeStep
            lastExecuteAt = now
        }
        if (suggestionStep > 0) {
            suggestCount += suggestionStep
            lastSuggestAt = now
        }
        return  this
    }
}
