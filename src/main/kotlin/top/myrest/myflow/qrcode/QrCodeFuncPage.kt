/*
 * Builds the QR code function page: a result descriptor with logo, height, toolbar and composable
 * content, plus the panes that content draws. The content remembers a keyword text state, a slider
 * size state and a list of dated decode histories, and hands all three to a disposable effect
 * keyed on the pin. The left pane renders the trimmed keyword as a QR image whose size follows the
 * slider, and the right pane lists the decoded texts. Images or files dropped on the QR pane are
 * emitted on EventBus as QrcodeLocalEvent for that pin.
 */
@file:Suppress("DEPRECATION_ERROR")

package top.myrest.myflow.qrcode

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Slider
import androidx.compose.material.SliderDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.DragData
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.onExternalDrag
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import cn.hutool.extra.qrcode.QrCodeUtil
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionKeywordFuncPageContentResult
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.ActionKeywordToolbar
import top.myrest.myflow.component.Composes
import top.myrest.myflow.component.Composes.remember4FuncPage
import top.myrest.myflow.component.FuncPageScope
import top.myrest.myflow.component.MyVerticalListViewer
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.util.uriToFile
import java.util.Date

/**
 * 二维码功能页
 */
fun getQrcodeFuncPageResult(
    arg: String = "",
): ActionKeywordFuncPageContentResult =
    ActionKeywordFuncPageContentResult(
        logo = "logos/qrcode.png",
        height = 500,
        nameBundleId = "shared.qrcode",
        pinName = "Qrcode",
        toolbar = object : ActionKeywordToolbar {
            override val toolbar = QrCodeFuncPageComposables.toolbarButtons
        },
        arg = arg,
        placeholderBundleId = "placeholder.generate-qrcode",
        content = getContent(),
    )

/**
 * Sets the action window text for the given pin. A null content returns without any call, and if
 * no action window provider is set the safe call does nothing.
 */
internal fun setActionText(pin: ActionKeywordPin, content: String?) {
    if (content == null) return
    Composes.actionWindowProvider?.setAction(
        pin,
        content,
        true,
    )
}

/**
 * Returns a lambda rather than content, so each page gets its own remembered states, which survive
 * recomposition for as long as the page stays in composition.
 */
internal fun getContent(): @Composable FuncPageScope.() -> Unit = {
    val decodeHistories = remember {
        // Each entry pairs a Date with a decoded text. A snapshot list is used so that adding an
        // entry recomposes the list viewer.
        mutableStateListOf<Pair<Date, String>>()
    }
    val sizeState = remember {
        // The start value of 200 equals the slider's lower bound, so the thumb begins at the left
        // end.
        mutableStateOf(200f)
    }
    var size by sizeState
    // The text starts from the page argument and then follows the action text.
    val keywordState = remember4FuncPage(TextStateFactory(this))
    val keyword by keywordState
    // Saves and decodes on the page's QrcodeLocalEvents while the page is shown.
    DisposableEffect(pin, QrCodeDisposableEffect(this, decodeHistories, keywordState, sizeState))
    Row(
        onFileChooserRequest(onActionTextChanged(Modifier.fillMaxSize(), ActionTextUpdater(keywordState)), PickFileAction(this)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        // A blank keyword shows the empty message.
        QrcodeViewer(
            pin = pin,
            size = size,
            text = keyword.trim(),
            updateSize = { size = it },
        )
        // Sits beside the 60 % wide QR pane and fills the rest of the row.
        QrcodeDecodeViewer(
            pin = pin,
            decodeHistories = decodeHistories,
        )
    }
}

@Composable
internal fun QrcodeDecodeViewer(
    pin: ActionKeywordPin,
    decodeHistories: SnapshotStateList<Pair<Date, String>>,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = 12.dp, end = 6.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // An empty 16 dp box is passed as the delete icon, so no visible delete control is
            // drawn for an entry.
            MyVerticalListViewer(
                pinId = pin.pinId,
                items = decodeHistories,
                modifier = Modifier.fillMaxSize().focusable(),
                deleteIcon = {
                    Box(modifier = Modifier.size(16.dp))
                },
            ) { _, it ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Only the text of the pair is shown, and the Date is not displayed.
                    Text(it.second)
                }
            }
        }
    }
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun QrcodeViewer(
    pin: ActionKeywordPin,
    size: Float,
    text: String,
    updateSize: (newSize: Float) -> Unit,
) {
    // The density is read here, in composable scope, because the drop callback below runs outside
    // composition and needs it to turn the dropped image into an AWT image.
    val localDensity = LocalDensity.current
    // Takes 60 % of the row width. The rest goes to the decode list.
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .fillMaxWidth(0.6f)
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // With steps = 20 there are 20 stops between the ends, giving 22 allowed values spaced
            // 200 / 21 ≈ 9.52 apart, for example 200, 209.52, 219.05 and so on up to 400.
            Slider(
                size, updateSize,
                valueRange = 200f..400f, steps = 20,
                colors = SliderDefaults.colors(
                    thumbColor = MaterialTheme.colors.primaryVariant,
                    inactiveTickColor = MaterialTheme.colors.primaryVariant,
                )
            )
        }
        // The bordered pane fills the height left below the slider and is also the drop target.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 2.dp)
                .border(
                    1.dp,
                    color = MaterialTheme.colors.primaryVariant,
                    shape = MaterialTheme.shapes.small
                )
                .onExternalDrag(
                    // a dropped image or the first dropped file is sent for decoding
                    onDrop = {
                        when (val dragData = it.dragData) {
                            is DragData.Image -> {
                                // For an image drop only the last argument, the converted AWT
                                // image, is set, and the file argument is null.
                                EventBus.emit(
                                    QrcodeLocalEvent(
                                        pin,
                                        null,
                                        null,
                                        dragData.readImage().toAwtImage(localDensity, LayoutDirection.Ltr)
                                    )
                                )
                            }

                            is DragData.FilesList -> {
                                // For a file drop only the first file is sent, converted from its
                                // URI, with the image argument null. Any other dropped files are
                                // ignored, and other drag data types do nothing.
                                EventBus.emit(
                                    QrcodeLocalEvent(
                                        pin,
                                        null,
                                        dragData.readFiles()
                                            .first()
                                            .uriToFile(),
                                        null
                                    )
                                )
                            }

                            else -> {}
                        }
                    }
                ),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The caller has already trimmed the text, so input made only of whitespace also lands
            // here.
            if (text.isEmpty()) {
                EmptyContent(AppInfo.currLanguageBundle.shared.noContent)
            } else {
                // The slider value is used as dp, so the image box and the pixel size passed to
                // the generator both come from the same number.
                val sizeDp = size.dp
                // Generates a square QR bitmap whose width and height are the dp size rounded to
                // pixels. If Composes.getPainter returns null, the bundled logo.png is drawn
                // instead.
                val painter =
                    QrCodeUtil.generate(text, Composes.roundToPx(sizeDp), Composes.roundToPx(sizeDp))
                        .let {
                            Composes.getPainter(it)
                        } ?: painterResource("logo.png")

                // ContentScale.None draws the painter at its own size without scaling, inside a
                // box of sizeDp on each side.
                Image(
                    painter,
                    contentDescription = "QRCode",
                    modifier = Modifier.width(sizeDp).height(sizeDp),
                    contentScale = ContentScale.None,
                )
            }
        }
    }
}

/**
 * Draws the message in the theme's onSecondary color at the h4 font size.
 */
@Composable
internal fun EmptyContent(text: String) {
    Text(
        text = text,
        color = MaterialTheme.colors.onSecondary,
        fontSize = MaterialTheme.typography.h4.fontSize
    )
}

/**
 * Checks only the end of the string and is case-sensitive with no dot required. "a.PNG" gives
 * false, while "xpng" gives true.
 */
internal fun String.isImage(): Boolean {
    return endsWith("png")
            || endsWith("jpg")
            || endsWith("jpeg")
}
