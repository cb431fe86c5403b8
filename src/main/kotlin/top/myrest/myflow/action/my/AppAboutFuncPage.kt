/*
 * Builds the about function page: a page 500 high with no action field, showing the logo, the
 * version from runtimeProps, the details from AppAboutVersionInfo and a clickable open-source
 * license line. The details show versionProps.version, so the two version texts come from
 * different sources. The column scrolls vertically, centres its children and is made
 * right-clickable. Clicking the license line opens a page under versionProps.host in the desktop
 * browser.
 */
package top.myrest.myflow.action.my

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.hutool.core.swing.DesktopUtil
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionKeywordFuncPageContentResult
import top.myrest.myflow.component.BundledText
import top.myrest.myflow.component.rightClickable
import top.myrest.myflow.util.AsyncTasks

/**
 * 关于的功能页面渲染
 */

internal fun getFuncContent() = ActionKeywordFuncPageContentResult(
    logo = "logo.png",
    height = 500,
    nameBundleId = "shared.about",
    pinName = "About",
    hideActionTextField = true,
    content = {
        Column(
            modifier = Modifier.fillMaxWidth().fillMaxHeight().verticalScroll(rememberScrollState()).rightClickable(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 应用logo
            Image(
                painter = painterResource("logo.png"),
                contentDescription = "Logo",
                modifier = Modifier.size(320.dp)
            )
            // 应用版本号
            Text(
                text = AppInfo.runtimeProps.appVersion,
                fontFamily = FontFamily(Font("font/SpaceMono/SpaceMono-Bold.ttf")),
                fontSize = 20.sp
            )
            // Gap between the version line and the details block.
            Spacer(Modifier.height(8.dp))
            // 构建、系统、运行时、设备与版权信息
            AppAboutVersionInfo()
            // OSS License
            BundledText(
                text = "AppAbout.ossLicense",
                style = TextStyle(
                    color = Color(0xFFDDDDDD),
                    fontSize = 16.sp
                ),
                modifier = Modifier.clickable {
                    // The browser is launched on a background task, so the click returns at once
                    // instead of waiting for the launch.
                    AsyncTasks.execute { DesktopUtil.browse("${AppInfo.versionProps.host}/pages/open-source-license.html") }
                }
            )
        }
    }
)
