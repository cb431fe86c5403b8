package top.myrest.myflow.component

import androidx.compose.foundation.layout.width
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun MyVerticalDivider(modifier: Modifier = Modifier) {
    Divider(modifier.width(1.dp), color = MaterialTheme.colors.onSecondary.copy(alpha = .5f))
}
