package top.myrest.myflow.file.searcher

import java.io.File

import top.myrest.myflow.action.ActionKeywordSuggestionResult

/**
 * 文件夹补全结果
 */
internal class FolderSuggestionResult(result: File, private val title: String) :
    ActionKeywordSuggestionResult<File>(result, "") {

    /**
     * 如果是文件夹，则直接补全为文件路径，不带斜杠
     * 对于文件，则采用原先title
     */
    override val suggestion: String get() = if (result.isDirectory) result.absolutePath else title
}
