package top.myrest.myflow.file.rename

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.dp

/**
 * Space around each control of the rename toolbar.
 */
internal val ActionToolbarPaddingValues = PaddingValues(horizontal = 4.dp)
