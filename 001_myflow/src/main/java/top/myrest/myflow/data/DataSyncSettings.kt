package top.myrest.myflow.data

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import top.myrest.myflow.component.FuncPageScope
import top.myrest.myflow.component.SettingsContent

class DataSyncSettings : SettingsContent {
    /**
     * The String argument is unused. Each button calls DataSync.pushData or pullData directly
     * inside its click handler.
     */
    override val settingsContent: @Composable FuncPageScope.(String) -> Unit get() = {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Button(modifier = Modifier.padding(end = 16.dp), onClick = { DataSync.pushData() }) {
                Text("push")
            }
            Button(modifier = Modifier.padding(end = 16.dp), onClick = { DataSync.pullData() }) {
                Text("pull")
            }
        }
    }
}
