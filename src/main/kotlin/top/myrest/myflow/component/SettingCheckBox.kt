/*
 * Places a MyCheckbox inside a settings row padded 4 dp on every side. It passes 18 dp, the
 * onPrimary colour and the h5 font size along, and hands the value and the change callback
 * straight through.
 */
package top.myrest.myflow.component

import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Check box setting with its title (which may be empty).
 */
@Composable
fun SettingCheckBox(title: String, value: Boolean, onValueChange: (Boolean) -> Unit) {
    SettingItemRow(Modifier.padding(vertical = 4.dp, horizontal = 4.dp)) {
        MyCheckbox(title, value, onValueChange, 18.dp, MaterialTheme.colors.onPrimary, MaterialTheme.typography.h5.fontSize)
    }
}
