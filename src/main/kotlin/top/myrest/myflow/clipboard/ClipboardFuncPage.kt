/*
 * Builds the clipboard history page: a descriptor that pairs a search toolbar with a composable
 * list of saved clipboard records. The content keeps a remembered list and runs a paged repository
 * search again from the first page whenever the typed words or toolbar filters change or a refresh
 * event arrives. Each record is drawn by its type as highlighted text, a file list or an image.
 * Hovering a row shows a floating menu that can copy the record back, remove it, edit an image or
 * run extended actions, and removals and edits emit an action text change so the list reloads.
 */
package top.myrest.myflow.clipboard

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.DeleteForever
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import cn.hutool.core.img.ImgUtil
import cn.hutool.core.io.FileUtil

import java.util.concurrent.atomic.AtomicInteger

import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionCallbackExtensions
import top.myrest.myflow.action.ActionKeywordFuncPageContentResult
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.action.ActionResultCallback
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.Composes
import top.myrest.myflow.component.FuncPageScope
import top.myrest.myflow.component.ResultFloatingMenu
import top.myrest.myflow.db.Page
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.event.ShouldOpenImageEditorEvent
import top.myrest.myflow.util.FileLogos
import top.myrest.myflow.util.SearchingSyntax
import top.myrest.myflow.util.toBase64

/**
 * Records asked for per search page; a page that returns fewer than this is taken as the last one,
 * so paging stops there.
 */
private const val pageSize = 20

/**
 * Page descriptor: fixed height of 500, the clipboard toolbar, and the composable from the content
 * getter below.
 */
fun getClipboardFuncPageResult(): ActionKeywordFuncPageContentResult {
    return ActionKeywordFuncPageContentResult(
        nameBundleId = "shared.clipboard",
        pinName = "Clipboard",
        logo = "logos/clipboard.png",
        height = 500,
        placeholderBundleId = "placeholder.search-clipboard",
        toolbar = ClipboardToolbar(),
        content = content
    )
}

/**
 * Loads the next page of clipboard records into [results]; `page` is the next page to load,
 * `preQueryPage` the last page already loaded.
 */
@Synchronized
private fun query(
    pin: ActionKeywordPin,
    results: SnapshotStateList<ClipboardDoc>,
    args: List<ActionParam.Arg>,
    init: Boolean = false
): String {
    // Paging counters kept per pin id: the page to load next and the page loaded last.
    val page = Composes.cacheState(pin.pinId) { AtomicInteger(1) }
    val preQueryPage = Composes.cacheState(pin.pinId) { AtomicInteger(0) }
    // A fresh search starts again from page 1 with nothing loaded; every shown caller passes init
    // as true.
    if (init) {
        preQueryPage.set(0)
        page.set(1)
    }
    // Nothing new to load, because the last page came back short and page was not advanced; the
    // call returns an empty keyword and leaves the list alone.
    if (preQueryPage.get() >= page.get()) return ""
    val (keyword: String, data: List<ClipboardDoc>) = ClipboardRepo.searchText(args.map { it.strValue }, Page(page.get(), pageSize))
    // The list is cleared only after the search returns, so old rows stay visible while the search
    // runs.
    if (init) results.clear()
    results.addAll(data)
    preQueryPage.set(page.get())
    // Example with 45 matches: page 1 yields 20 and page becomes 2, page 2 yields 20 and page
    // becomes 3, and page 3 yields 5, so page stays 3 and any later call stops at the guard above.
    if (data.size >= pageSize) page.incrementAndGet()
    return keyword
}

/**
 * Puts a record back on the system clipboard according to its type; an image record without image
 * data, or any other type, leaves the clipboard unchanged.
 */
private fun recopy(doc: ClipboardDoc) {
    if (doc.type.isText()) {
        Clipboards.setText(doc.text)
    } else if (doc.type.isImage()) {
        if (doc.image != null) {
            Clipboards.setImage(doc.image!!)
        }
    } else if (doc.type.isFile()) {
        Clipboards.setFileList(doc.files)
    }
}

/**
 * A getter, so each read builds a new lambda; state survives recomposition only through the
 * remember calls inside it.
 */
private val content: @Composable FuncPageScope.() -> Unit
    get() = {
        val results = remember { mutableStateListOf<ClipboardDoc>() }
        var keyword by remember { mutableStateOf("") }
        // The typed words plus the toolbar's filters. Each action text change of the page, even
        // with the same text (refresh, removal), queries again.
        var args by remember { mutableStateOf(pin.toolbar?.toArgs() ?: emptyList()) }
        var changes by remember { mutableStateOf(0) }
        onActionTextChanged(Modifier) { args = it.args + (pin.toolbar?.toArgs() ?: emptyList()); changes++ }
        LaunchedEffect(args, changes) { keyword = query(pin, results, args, true) }
        if (results.isEmpty()) {
            // Shown whenever the list is empty, both before the first search finishes and when
            // nothing matches.
            EmptyClipboardViewer()
        } else {
            // The record under the pointer, the only one whose menu is shown.
            var hovered by remember { mutableStateOf<ClipboardDoc?>(null) }
            // Every loaded record is drawn, with no lazy list.
            Column {
                results.forEach { doc ->
                    Box(Modifier.fillMaxWidth().onPointerEvent(PointerEventType.Enter) { hovered = doc }
                        .onPointerEvent(PointerEventType.Exit) { if (hovered == doc) hovered = null }) {
                        ClipboardContentViewer(keyword, doc)
                        // The Exit handler above clears hovered only if it still points at this
                        // row, so the menu stays on the new row when that row's Enter arrives
                        // before the old row's Exit.
                        if (hovered == doc) ContextMenu(pin, doc)
                    }
                }
            }
        }
    }

/**
 * Floating menu for one record. Copy and remove are always offered; single-file records and images
 * also get extended actions, and images get an Edit entry as well.
 */
@Composable
private fun BoxScope.ContextMenu(pin: ActionKeywordPin, doc: ClipboardDoc) {
    val callbacks = mutableListOf(
        ActionResultCallback(
            icon = Icons.Outlined.ContentCopy,
            label = AppInfo.currLanguageBundle.shared.copy,
            result = doc,
            actionCallback = {
                if (it is ClipboardDoc) recopy(it)
            }
        ),
        ActionResultCallback(
            icon = Icons.Outlined.DeleteForever,
            label = AppInfo.currLanguageBundle.shared.remove,
            result = doc.id,
            actionCallback = {
                if (it is String) {
                    // The emitted text change reaches the page's onActionTextChanged handler,
                    // which bumps the change counter and reloads the list without the removed
                    // record.
                    ClipboardRepo.removeById(it)
                    Composes.emitActionTextChangedEvent(pin)
                }
            }
        )
    )
    // apply returns its receiver, so data is the single file, the image or null; a record with
    // several files gets only copy and remove.
    val data = if (doc.type.isFile() && doc.files.size == 1) {
        doc.file.apply { callbacks.addAll(ActionCallbackExtensions.getExtendedCallbacks(this)) }
    } else if (doc.type.isImage()) {
        doc.image.apply {
            callbacks.add(
                ActionResultCallback(
                    icon = Icons.Outlined.Edit,
                    label = AppInfo.currLanguageBundle.shared.edit,
                    result = doc,
                    actionCallback = {
                        if (it is ClipboardDoc && it.image != null) {
                            // The millisecond timestamp gives each edit its own temp file name.
                            val tempFile = FileUtil.file(AppInfo.tempDir, "${System.currentTimeMillis()}.png")
                            ImgUtil.write(it.image, tempFile)
                            // Runs after the editor is done: the edited file is read back and
                            // stored under the same id as Base64, put on the clipboard, and the
                            // list reloads. A missing id is passed as an empty string.
                            EventBus.emit(ShouldOpenImageEditorEvent(tempFile) {
                                val newImage = ImgUtil.read(tempFile)
                                ClipboardRepo.saveById(it.id ?: "", it.type, "", newImage.toBase64())
                                Clipboards.setImage(newImage)
                                Composes.emitActionTextChangedEvent(pin)
                            })
                        }
                    },
                )
            )
            callbacks.addAll(ActionCallbackExtensions.getExtendedCallbacks(this))
        }
    } else {
        null
    }
    // reloadResultWhileShowing is set to true, and the result title is empty because the row
    // itself shows the record.
    this@ContextMenu.ResultFloatingMenu(
        pin,
        Modifier,
        ActionResult("", result = data, callbacks = callbacks),
        cornerRadius = 18.dp,
        reloadResultWhileShowing = true
    )
}

/**
 * Centred placeholder shown in place of the list while it is empty.
 */
@Composable
private fun EmptyClipboardViewer() {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            AppInfo.currLanguageBundle.shared.noContent,
            color = MaterialTheme.colors.onPrimary,
            fontSize = MaterialTheme.typography.h4.fontSize
        )
    }
}

/**
 * Draws one record by its type; records of any other type draw nothing.
 */
@Composable
private fun ClipboardContentViewer(keyword: String, doc: ClipboardDoc) {
    if (doc.type.isText()) {
        Text(
            buildAnnotatedString {
                // Splits the text into pieces against the search keyword, and pieces marked as
                // highlights are drawn in the error colour.
                SearchingSyntax.highlightTitle(keyword, doc.text)
                    .titles.forEach {
                        if (it.type.isHighlight) {
                            withStyle(SpanStyle(color = MaterialTheme.colors.onError)) {
                                append(it.value)
                            }
                        } else {
                            append(it.value)
                        }
                    }
            },
            color = MaterialTheme.colors.onPrimary,
            fontSize = MaterialTheme.typography.h5.fontSize,
            overflow = TextOverflow.Ellipsis
        )
    } else if (doc.type.isFile()) {
        Column(Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // One row per file. Files that no longer exist are drawn in the secondary colour with
            // a strike-through, and each path stays on one line with an ellipsis.
            doc.files.forEach { file ->
                Row(
                    Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Falls back to the app logo when no painter is found for the file's logo.
                    Image(
                        Composes.getPainter(FileLogos.getLogo(file)) ?: painterResource("logo.png"),
                        contentDescription = "file",
                        modifier = Modifier.width(20.dp).height(20.dp)
                    )
                    Text(
                        file.absolutePath,
                        color = if (file.exists()) MaterialTheme.colors.onPrimary else MaterialTheme.colors.onSecondary,
                        fontSize = MaterialTheme.typography.h5.fontSize,
                        textDecoration = if (file.exists()) TextDecoration.None else TextDecoration.LineThrough,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1
                    )
                }
            }
        }
    } else if (doc.type.isImage()) {
        // No painter means nothing is drawn. ContentScale.None draws the image at its own size
        // without scaling.
        Composes.getPainter(doc.image)?.let {
            Image(
                it,
                contentDescription = "image",
                contentScale = ContentScale.None,
            )
        }
    }
}
