package top.myrest.myflow.component

import androidx.compose.ui.unit.dp

/**
 * A callback that does nothing.
 */
val NONE_UNIT: () -> Unit = {}

/**
 * Room kept at the right of a vertically scrolled list for its scrollbar.
 */
val VERTICAL_SCROLL_PADDING = 8.dp
