/*
 * String keys, file kind values, the index location under the app directory and one shared
 * StandardAnalyzer used for file indexing.
 */
package top.myrest.myflow.file

import org.apache.lucene.analysis.standard.StandardAnalyzer
import top.myrest.myflow.AppInfo
import java.nio.file.Path
import java.nio.file.Paths

object Configs {
    const val NAME = "name"
    const val PATH = "path"
    const val MODIFY_AT = "modify_at"
    const val CREATE_AT = "create_at"
    const val ACCESS_AT = "access_at"
    const val SORT = "sort"
    const val LENGTH = "len"
    const val KIND = "kind"

    object Kinds {
        const val APP = "app"

        const val DIR = "dir"
        const val LINK = "link"
        const val FILE = "file"
    }

    val indexPath: Path = Paths.get(AppInfo.appDir, ".fileindexes")
    /**
     * Resolved once when the object is first loaded; normalize drops redundant segments before the
     * path is made absolute.
     */
    val absoluteIndexPath: String = indexPath.normalize().toAbsolutePath().toString()

    val analyzer = StandardAnalyzer()
}
