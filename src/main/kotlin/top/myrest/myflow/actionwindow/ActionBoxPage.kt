package top.myrest.myflow.actionwindow

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.Composes

/**
 * Material 3 theme built from the app's current theme colours.
 */
@Composable
internal fun AppTheme(content: @Composable () -> Unit) {
    val colors = AppInfo.themeColors
    val scheme = if (colors.isLight) lightColorScheme() else darkColorScheme()
    MaterialTheme(
        colorScheme = scheme.copy(
            primary = colors.primary,
            onPrimary = colors.onPrimary,
            secondary = colors.secondary,
            onSecondary = colors.onSecondary,
            background = colors.background,
            onBackground = colors.onBackground,
            surface = colors.surface,
            onSurface = colors.onSurface,
            error = colors.error,
            onError = colors.onError,
        ),
        content = content,
    )
}

/**
 * The text of an input field, empty at first.
 */
@Composable
internal fun rememberTextField(): MutableState<TextFieldValue> = remember { mutableStateOf(TextFieldValue("")) }

/**
 * Puts the focus into the input of [focusRequester] when the page is shown.
 */
@Composable
internal fun InputAutoReset(focusRequester: FocusRequester) {
    LaunchedEffect(focusRequester) {
        focusRequester.requestFocus()
    }
}

/**
 * A one-line outlined input bound to [state].
 */
@Composable
internal fun OutlinedTextField(state: MutableState<TextFieldValue>, focusRequester: FocusRequester) {
    androidx.compose.material3.OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        modifier = Modifier.fillMaxWidth().padding(8.dp).focusRequester(focusRequester),
        singleLine = true,
    )
}

/**
 * A list state that shows its items [pageSize] at a time.
 */
internal class PagedLazyListState(val pageSize: Int, val lazyListState: LazyListState) {

    /**
     * The items of the first page.
     */
    fun <T> firstPage(items: List<T>): List<T> = items.take(pageSize)
}

@Composable
internal fun rememberPagedLazyListState(pageSize: Int): PagedLazyListState {
    val lazyListState = rememberLazyListState()
    return remember(pageSize, lazyListState) { PagedLazyListState(pageSize, lazyListState) }
}

/**
 * A lazy column of [items]; [itemContent] gets each item with its index.
 */
@Composable
internal fun <T> DynamicList(items: List<T>, state: PagedLazyListState, itemContent: @Composable (T, Int) -> Unit) {
    LazyColumn(modifier = Modifier.fillMaxWidth(), state = state.lazyListState) {
        itemsIndexed(items) { idx, item ->
            itemContent(item, idx)
        }
    }
}

/**
 * One Action Box row: logo, name and matched keywords; a click runs the action.
 */
@Composable
internal fun ActionResultComposable(result: ActionBoxResult) {
    val props = ActionBoxProps(result.pluginId, result.name, result.keywordProps)
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = ActionBoxRunner(props)).padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            Composes.getPainter(Composes.resolveLogo(result.pluginId, result.keywordProps.handler, result.keywordProps.logo).first)
                ?: painterResource("logo.png"),
            "Logo",
            modifier = Modifier.size(32.dp),
        )
        Spacer(Modifier.width(12.dp))
        Text(
            text = result.name.ifEmpty { AppInfo.currLanguageBundle.shared.unnamed },
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        Text(
            text = result.queries.filter { it.level == 3 }.joinToString(" ") { it.text },
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 1,
        )
    }
}
