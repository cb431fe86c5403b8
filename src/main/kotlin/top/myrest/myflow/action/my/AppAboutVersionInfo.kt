package top.myrest.myflow.action.my

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.hutool.core.codec.Base64
import cn.hutool.core.date.DateUtil
import top.myrest.myflow.AppInfo
import top.myrest.myflow.util.Devices
import top.myrest.myflow.util.Platforms
import java.util.Date

/**
 * Content of the about page: version, build, platform and device info
 */
internal object AppAboutVersionInfo {
    /**
     * An object with operator invoke, so the about page calls AppAboutVersionInfo() like a
     * composable function.
     */
    @Composable
    operator fun invoke() {
        Column {
            // The title uses h2 size; every other line uses h6.
            Text(
                text = "Acme RunFlow ${AppInfo.versionProps.version}",
                fontSize = MaterialTheme.typography.h2.fontSize
            )
            // Keeps only the text before the first space of datetime, e.g. "2023-05-01 12:00"
            // shows "2023-05-01"; a value with no space shows whole.
            Text(
                text = "Build Number: ${AppInfo.versionProps.buildNumber}, ${AppInfo.versionProps.datetime.split(" ")[0]}",
                modifier = Modifier.padding(top = 20.dp),
                fontSize = MaterialTheme.typography.h6.fontSize
            )
            // OS name and architecture both come from Platforms.platformInfo.
            Text(
                text = "OS Info: ${Platforms.platformInfo.osName.value}, ${Platforms.platformInfo.osArch.value}",
                fontSize = MaterialTheme.typography.h6.fontSize
            )
            // A null jvmArch prints as empty, leaving a trailing comma.
            Text(
                text = "Runtime Info: jvm ${Platforms.platformInfo.javaRuntimeVersion.value}, ${Platforms.platformInfo.jvmArch.value ?: ""}",
                fontSize = MaterialTheme.typography.h6.fontSize
            )
            // URL-safe Base64 of deviceInfo's string form, so it changes whenever that string
            // does.
            Text(
                text = "Sequence: ${Base64.encodeUrlSafe(Devices.deviceInfo.toString())}",
                modifier = Modifier.padding(top = 20.dp),
                fontSize = MaterialTheme.typography.h6.fontSize
            )
            // The end year is read from the clock on each composition.
            Text(
                text = "Copyright @ 2023 - ${DateUtil.format(Date(), "yyyy")} acme.example",
                modifier = Modifier.padding(vertical = 20.dp),
                fontSize = MaterialTheme.typography.h6.fontSize
            )
        }
    }
}
