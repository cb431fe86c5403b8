/*
 * Keeps Nitrite's full-text index in a Lucene index stored on disk under ".dbindexes" in the given
 * directory. Each document holds the record id as a stored string and one field's lowercased text
 * as a single unstored, untokenized term. Writes go through a writer that is opened lazily.
 * Searches first commit and close that writer, then open a reader, and each lookup schedules the
 * reader to be closed again, so reading and writing take turns. Every method that touches the
 * shared writer, reader and searcher fields is synchronized on the instance.
 */
package top.myrest.myflow.db

import cn.hutool.core.io.FileUtil
import org.apache.lucene.document.Document
import org.apache.lucene.document.Field
import org.apache.lucene.document.StringField
import org.apache.lucene.index.DirectoryReader
import org.apache.lucene.index.IndexWriter
import org.apache.lucene.index.IndexWriterConfig
import org.apache.lucene.index.Term
import org.apache.lucene.analysis.standard.StandardAnalyzer
import org.apache.lucene.search.BooleanClause
import org.apache.lucene.search.BooleanQuery
import org.apache.lucene.search.IndexSearcher
import org.apache.lucene.search.Query
import org.apache.lucene.search.TermQuery
import org.apache.lucene.search.WildcardQuery
import org.apache.lucene.store.FSDirectory
import org.dizitart.no2.NitriteId
import org.dizitart.no2.fulltext.TextIndexingService
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import top.myrest.myflow.util.AsyncTasks
import java.nio.file.Path
import java.nio.file.Paths

class NitriteLuceneService(dir: String) : TextIndexingService {
    private val log: Logger = LoggerFactory.getLogger(NitriteLuceneService::class.java)
    private val path: Path = Paths.get(dir, ".dbindexes")
    private val idName = "id"
    /**
     * Caps hits per search at 32767; further matches are not returned.
     */
    private val maxSearch = Short.MAX_VALUE.toInt()

    /**
     * A null value in these fields means closed; the getters reopen on demand.
     */
    private var indexWriter: IndexWriter? = null
    private var indexReader: DirectoryReader? = null
    private var indexSearcher: IndexSearcher? = null

    @Synchronized
    override fun createIndex(id: NitriteId, field: String, text: String) {
        // No earlier entry for this id and field is removed, so repeated calls add extra
        // documents. searchByIndex collapses them into a set.
        val doc = Document()
        val idValue = id.asStr()
        doc.add(StringField(idName, idValue, Field.Store.YES))
        // The same lowercasing in searchByIndex makes matching case-insensitive. StringField
        // indexes the whole text as one term.
        doc.add(StringField(field, text.lowercase(), Field.Store.NO))
        getIndexWriter().also { writer ->
            if (writer.isOpen) {
                writer.addDocument(doc)
            } else {
                log.error("db index writer is already closed")
            }
        }
    }

    @Synchronized
    override fun updateIndex(id: NitriteId, field: String, text: String) {
        val idValue = id.asStr()
        // Only stored fields come back from a search, so this document holds just the id. The
        // rewritten entry keeps the id and this one field; the id's other fields keep theirs.
        val doc = getDocument(idValue) ?: Document().apply {
            add(StringField(idName, idValue, Field.Store.YES))
        }
        doc.add(StringField(field, text.lowercase(), Field.Store.NO))
        // getDocument went through getIndexSearcher, which closed the writer, so this call opens a
        // new one.
        getIndexWriter().also { writer ->
            if (writer.isOpen) {
                // Deletes the document of this id and field, then adds the new one.
                writer.updateDocuments(idFieldQuery(idValue, field), listOf(doc))
            } else {
                log.error("db index writer is already closed")
            }
        }
    }

    @Synchronized
    override fun deleteIndex(id: NitriteId, field: String, text: String) {
        // Matches the id and the field, so the other fields indexed for this record stay.
        val query = idFieldQuery(id.asStr(), field)
        getIndexWriter().also { writer ->
            if (writer.isOpen) {
                writer.deleteDocuments(query)
            } else {
                log.error("db index writer is already closed")
            }
        }
    }

    @Synchronized
    override fun deleteIndexesByField(field: String) {
        // A bare "*" matches any term, so every document carrying this field is removed, whatever
        // its id.
        val query = WildcardQuery(Term(field, "*"))
        getIndexWriter().also { writer ->
            if (writer.isOpen) {
                writer.deleteDocuments(query)
            } else {
                log.error("db index writer is already closed")
            }
        }
    }

    @Synchronized
    override fun searchByIndex(field: String, searchString: String): Set<NitriteId> {
        val searcher = getIndexSearcher() ?: return emptySet()
        // The pattern is matched against the whole lowercased text, so wildcards are needed for
        // partial matches. For example, "Foo*" becomes "foo*" and matches any text starting with
        // "foo".
        val query = WildcardQuery(Term(field, searchString.lowercase()))
        val topDocs = searcher.search(query, maxSearch)
        val fields = searcher.storedFields()
        return (topDocs?.scoreDocs?.map {
            val doc = fields.document(it.doc)
            // The id was stored as the decimal string of its long value and is parsed back here.
            NitriteId.createId(doc.get(idName).toLong())
        }?.toSet() ?: emptySet<NitriteId>()).also {
            // Runs on another thread. Because closeSearcher is synchronized, it waits until this
            // call releases the lock.
            AsyncTasks.execute {
                closeSearcher()
            }
        }
    }

    @Synchronized
    override fun drop() {
        // The reader and writer are released before their files are deleted.
        closeSearcher()
        closeWriter()
        FileUtil.del(path)
    }

    @Synchronized
    override fun clear() {
        getIndexWriter().also { writer ->
            if (writer.isOpen) {
                writer.deleteAll()
            } else {
                log.error("db index writer is already closed")
            }
        }
    }

    @Synchronized
    override fun commit() {
        getIndexWriter().also { writer ->
            if (writer.isOpen) {
                writer.commit()
            } else {
                log.error("db index writer is already closed")
            }
        }
    }

    @Synchronized
    override fun close() {
        closeSearcher()
        closeWriter()
    }

    @Synchronized
    private fun closeWriter() {
        // commit goes through getIndexWriter, so when no writer is open, one is opened and
        // committed before being closed here. Pending changes are always committed.
        commit()
        indexWriter?.also {
            it.close()
            // Also closes the FSDirectory that getIndexWriter opened.
            it.directory?.close()
        }
        indexWriter = null
    }

    @Synchronized
    private fun closeSearcher() {
        indexReader?.also {
            it.close()
            it.directory()?.close()
        }
        indexReader = null
        indexSearcher = null
    }

    private fun NitriteId.asStr() = this.idValue?.toString() ?: ""

    /**
     * Both clauses are required: the exact id term and any term in the field.
     */
    private fun idFieldQuery(id: String, field: String): Query = BooleanQuery.Builder()
        .add(TermQuery(Term(idName, id)), BooleanClause.Occur.MUST)
        .add(WildcardQuery(Term(field, "*")), BooleanClause.Occur.MUST)
        .build()

    private fun getDocument(id: String): Document? {
        val searcher = getIndexSearcher() ?: return null
        val query = TermQuery(Term(idName, id))
        // When several documents share the id, only the stored fields of the last hit are used.
        val doc = searcher.search(query, maxSearch)?.scoreDocs?.lastOrNull()?.let {
            searcher.storedFields().document(it.doc)
        }
        AsyncTasks.execute {
            closeSearcher()
        }
        return doc
    }

    @Synchronized
    private fun getIndexWriter(): IndexWriter {
        // CREATE_OR_APPEND keeps any index files already under the path.
        indexWriter ?: apply {
            val dir = FSDirectory.open(path)
            indexWriter = IndexWriter(
                dir,
                IndexWriterConfig(StandardAnalyzer()).setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND)
            )
        }
        return indexWriter!!
    }

    @Synchronized
    private fun getIndexSearcher(): IndexSearcher? {
        // The path exists only after a writer has opened it. Until then, every search finds
        // nothing.
        val isExists = FileUtil.exist(path.normalize().toAbsolutePath().toString())
        if (!isExists) {
            return null
        }
        //先关闭写
        closeWriter()
        // The reader sees only committed data, which is why the writer is committed and closed
        // just before this.
        indexSearcher ?: apply {
            try {
                val reader = getIndexReader()
                indexSearcher = IndexSearcher(reader)
            } catch (e: Exception) {
                log.warn("get nitrite index searcher error", e)
            }
        }
        return indexSearcher
    }

    @Synchronized
    private fun getIndexReader(): DirectoryReader {
        indexReader ?: apply {
            // The reader is reused until closeSearcher sets it back to null.
            indexReader = DirectoryReader.open(FSDirectory.open(path))
        }
        return indexReader!!
    }
}
