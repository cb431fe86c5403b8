/*
 * Renders an account settings page in Compose: a login-status row and a license-status row with a
 * license input field. Both rows read the shared `UserInfos.userInfoRef` and receive a
 * `shouldRefresh` callback. Calling that callback sets `refreshingState` in `settingsContent`,
 * which replaces both rows with a `UserInfos.requestInfo` call whose callback clears the flag, so
 * the rows are rebuilt and read user info again. `AccountRow` steps through `LoginState` from NONE
 * to LOGGING to LOGGED, polling user info while logging in. `LicenseRow` takes the later of the
 * trial and license expiry to pick its status text, dot color and expiry tip.
 */
package top.myrest.myflow.account

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.onClick
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import cn.hutool.core.date.DateUtil
import java.time.Duration
import java.util.Date
import kotlin.math.max
import kotlinx.coroutines.delay
import org.slf4j.LoggerFactory
import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.FuncPageScope
import top.myrest.myflow.component.MyTextLink
import top.myrest.myflow.component.SettingCaptionText
import top.myrest.myflow.component.SettingItemRow
import top.myrest.myflow.component.SettingTextView
import top.myrest.myflow.component.SettingsContent
import top.myrest.myflow.enumeration.LanguageType
import top.myrest.myflow.plugin.Plugins

/**
 * The page content is exposed only through `settingsContent`; every other member is a private
 * helper it composes.
 */
class AccountSettings : SettingsContent {
    private val log = LoggerFactory.getLogger(this::class.java)


    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    private fun AccountRow(shouldRefresh: () -> Unit) {
        SettingItemRow {
            // Computed once while this row stays in composition; a null user or blank `openId`
            // starts at NONE. A refresh removes and re-adds the row, so the initial state is
            // recomputed from fresh user info.
            var loginState by remember {
                val userInfo = UserInfos.userInfoRef.get()
                val state = (userInfo?.openId.isNullOrBlank()).let { if (it) LoginState.NONE else LoginState.LOGGED }
                mutableStateOf(state)
            }
            Icon(Icons.Outlined.AccountCircle, "Icon", Modifier.height(22.dp).width(22.dp), MaterialTheme.colors.onPrimary)
            Spacer(Modifier.width(4.dp))
            when (loginState) {
                LoginState.NONE -> {
                    AccountLink(AppInfo.currLanguageBundle.shared.login) {
                        // Clicking only switches to LOGGING, which swaps the link for the spinner
                        // and starts the polling effect below.
                        loginState = LoginState.LOGGING
                    }
                }

                LoginState.LOGGING -> {
                    CircularProgressIndicator(
                        Modifier.height(18.dp).width(18.dp).onClick(onClick = {}),
                        MaterialTheme.colors.onPrimary,
                        strokeWidth = 2.dp
                    )
                    // poll the user info until the login has completed
                    LaunchedEffect(Unit) {
                        // The loop re-reads `loginState` on each pass and ends once the callback
                        // sets LOGGED. The effect is also cancelled when this branch leaves
                        // composition. The delay runs before each request, so the first check
                        // happens 3 seconds after the click.
                        while (loginState == LoginState.LOGGING) {
                            delay(3000)
                            UserInfos.requestInfo {
                                if (!UserInfos.userInfoRef.get()?.openId.isNullOrBlank()) {
                                    loginState = LoginState.LOGGED
                                    // The parent refresh removes this row, so the new state
                                    // matters only until the row is rebuilt.
                                    shouldRefresh()
                                }
                            }
                        }
                    }
                    DisposableEffect(Unit) {
                        onDispose {}
                    }
                }

                LoginState.LOGGED -> {
                    val openId = UserInfos.userInfoRef.get()?.openId ?: ""
                    AccountText(openId)
                    Spacer(Modifier.width(6.dp))
                    // Keyed on `shouldRefresh`, so the click lambda is rebuilt only when the
                    // callback changes. The state is left at LOGGED; after the refresh the row is
                    // re-created and returns to NONE only if the fetched `openId` is blank.
                    AccountLink(AppInfo.currLanguageBundle.shared.logout, remember(shouldRefresh) {
                        {
                            UserInfos.requestInfo {
                                shouldRefresh()
                            }
                        }
                    })
                }
            }
        }
    }

    @Composable
    private fun LicenseRow(shouldRefresh: () -> Unit) {
        // Read once per composition and never ticks, so status, color and tip are only as current
        // as the last recomposition.
        val now = System.currentTimeMillis()
        // With no user info, both expiries are 0. The tie sends the code into the license branch,
        // which shows license-expired text and a red dot.
        val userInfo = UserInfos.userInfoRef.get() ?: UserInfos.UserInfo("", 0L, 0L, "")
        val trialExpiredAt = userInfo.trialExpireAt
        val licenseExpiredAt = userInfo.licenseExpireAt
        // The later expiry drives the dot and tip. For example, trial ending tomorrow with license
        // 0 gives `compareTime` equal to the trial end.
        val compareTime = max(trialExpiredAt, licenseExpiredAt)
        // The typed license lives only while this row is composed and is lost when a refresh
        // removes the row.
        var license by remember { mutableStateOf("") }
        SettingItemRow(Modifier.padding(start = 4.dp, top = 6.dp)) {
            val itemMod = Modifier.padding(end = 6.dp).height(6.dp).width(6.dp).clip(CircleShape)
            Box(itemMod.background(resolveStateColor(compareTime, now)))
            // Strict comparison: equal expiries count as the license case, which also shows the
            // renew link.
            if (trialExpiredAt > licenseExpiredAt) {
                if (now < trialExpiredAt) {
                    AccountText(AppInfo.currLanguageBundle.shared.onTrial)
                } else {
                    AccountText(AppInfo.currLanguageBundle.shared.trialExpired)
                }
            } else {
                if (now < licenseExpiredAt) {
                    AccountText(AppInfo.currLanguageBundle.shared.activated)
                } else {
                    AccountText(AppInfo.currLanguageBundle.shared.licenseExpired)
                }
                Spacer(Modifier.width(6.dp))
                AccountLink(AppInfo.currLanguageBundle.shared.renew.uppercase()) {}
            }
            Spacer(Modifier.width(6.dp))
            SettingCaptionText(resolveExpireTip(compareTime, now))
        }
        SettingItemRow(Modifier.padding(start = 4.dp, top = 6.dp)) {
            SettingTextView(license, AppInfo.currLanguageBundle.inputLicense, Modifier.fillMaxWidth(0.9F), 30) { license = it }
            Spacer(Modifier.width(8.dp))
            AccountLink(AppInfo.currLanguageBundle.shared.buy.lowercase()) {}
        }
        SettingItemRow(Modifier.padding(start = 4.dp, top = 6.dp)) {
            AccountLink(AppInfo.currLanguageBundle.shared.activated) {
                // Blank input does nothing; any other text triggers the page refresh.
                if (license.isNotBlank()) {
                    shouldRefresh()
                }
            }
        }
    }

    /**
     * Counts as expired only when `now` is strictly after `expiredAt`. It builds Chinese or
     * English phrasing depending on whether the UI language is Chinese. It then asks `Plugins` for
     * a translator from that source language to the current language, and returns the untranslated
     * text if none is available.
     */
    private fun resolveExpireTip(expiredAt: Long, now: Long): String {
        val expired = now > expiredAt
        val dateTime = DateUtil.formatDateTime(Date(expiredAt))
        if (AppInfo.runtimeProps.language.isChinese()) {
            val raw = if (expired) "已于 $dateTime 到期" else "将于 $dateTime 到期"
            return Plugins.getFirstAvailableTranslator(LanguageType.ZH_CN, AppInfo.runtimeProps.language)?.translate(raw) ?: raw
        } else {
            val raw = if (expired) "expired at $dateTime" else "expire at $dateTime"
            return Plugins.getFirstAvailableTranslator(LanguageType.EN_US, AppInfo.runtimeProps.language)?.translate(raw) ?: raw
        }
    }

    /**
     * Green when more than 3 days remain, yellow from 3 days down to just before expiry, red once
     * `now` reaches `expiredAt`. For example, 2 days left is 172,800,000 ms, which is not above
     * 259,200,000 ms, so the result is yellow.
     */
    private fun resolveStateColor(expiredAt: Long, now: Long): Color {
        if (now < expiredAt) {
            val days3 = Duration.ofDays(3).toMillis()
            if (expiredAt - now > days3) {
                return Color.Green
            }
            return Color.Yellow
        }
        return Color.Red
    }


    override val settingsContent: @Composable() (FuncPageScope.(String) -> Unit)
        get() = {
            Column(
                modifier = Modifier.padding(start = 20.dp, top = 20.dp, end = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // While true, the rows are not composed, so their remembered state (login state,
                // typed license) is discarded and rebuilt afterwards.
                val refreshingState = remember { mutableStateOf(false) }
                if (refreshingState.value) {
                    // The remembered lambda keeps the same instance across recompositions of this
                    // branch.
                    UserInfos.requestInfo(remember { { refreshingState.value = false } })
                } else {
                    // Each row gets its own remembered lambda; either one only raises the flag.
                    AccountRow(remember { { refreshingState.value = true } })
                    LicenseRow(remember { { refreshingState.value = true } })
                }
            }
        }

    @Composable
    private fun AccountLink(content: String, onClick: () -> Unit) {
        MyTextLink(content, color = MaterialTheme.colors.onPrimary, fontSize = MaterialTheme.typography.h5.fontSize, decoration = TextDecoration.Underline, onClick = onClick)
    }

    @Composable
    private fun AccountText(content: String) {
        Text(content, color = MaterialTheme.colors.onPrimary, fontSize = MaterialTheme.typography.h5.fontSize)
    }

    /**
     * Drives which branch `AccountRow` shows; only `AccountRow` reads or changes it.
     */
    private enum class LoginState {
        NONE,
        LOGGING,
        LOGGED,
    }
}
