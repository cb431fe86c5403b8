/*
 * Stores one clipboard entry, indexed by copy time and full-text on text. It derives views of its
 * value: a file list parsed from a JSON string array, the first of those files, or an image
 * decoded from Base64. These are computed once at construction and skipped by JSON, so changing
 * type or value later leaves them stale.
 */
package top.myrest.myflow.clipboard

import cn.hutool.core.img.ImgUtil
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.core.type.TypeReference
import java.awt.Image
import java.io.File
import org.dizitart.no2.IndexType
import org.dizitart.no2.objects.Index
import org.dizitart.no2.objects.Indices
import org.dizitart.no2.objects.InheritIndices
import top.myrest.myflow.db.BaseDoc
import top.myrest.myflow.enumeration.ClipboardContentType
import top.myrest.myflow.util.Jackson
import top.myrest.myflow.util.toFile

@Indices(
    Index(value = "copyAt", type = IndexType.NonUnique),
    Index(value = "text", type = IndexType.Fulltext),
)
@InheritIndices
class ClipboardDoc(
    id: String,
    var copyAt: Long, // millisecond
    var type: ClipboardContentType,
    var text: String,
    var value: String
) : BaseDoc<String>(id) {

    @get:JsonIgnore
    val files: List<File> =
        if (type.isFile()) {
            // An empty value gives no files instead of a parse error.
            if (value.isEmpty()) emptyList()
            else Jackson.jsonMapper.readValue(value, object : TypeReference<List<String>>() {})
                .map { it.toFile() }
        } else emptyList()

    @get:JsonIgnore
    val file: File? = files.firstOrNull()


    @get:JsonIgnore
    val image: Image? =
        if (type.isImage()) ImgUtil.toImage(value) else null
}
