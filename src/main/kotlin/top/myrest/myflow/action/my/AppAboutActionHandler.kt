/*
 * Runs the About action, which shows the app info page, and drives the update check it shares with
 * the toolbar through two companion AtomicReferences: latestApp holds the installer file and
 * updateCheckState holds the check state. checkUpdate acts only on UNCHECKED, where it finds a
 * cached installer or downloads it on a background task, and on AWAIT_UPDATE, where it launches
 * that installer and exits. Each state change is written to updateCheckState before the caller's
 * callback gets it. When auto update is on, the first hide of the search window after startup
 * starts a check.
 */
package top.myrest.myflow.action.my

import cn.hutool.core.io.FileUtil
import cn.hutool.core.swing.DesktopUtil
import cn.hutool.http.HttpUtil
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlin.system.exitProcess
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionKeywordFuncPageContentResult
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.action.ActionRequireArgHandler
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.action.getHighlight
import top.myrest.myflow.action.getPlain
import top.myrest.myflow.action.getSeparateByBundledLanguage
import top.myrest.myflow.action.singleCallback
import top.myrest.myflow.enumeration.ActionArgMode
import top.myrest.myflow.enumeration.ActionArgType
import top.myrest.myflow.enumeration.ActionMethod
import top.myrest.myflow.enumeration.ActionWindowBehavior
import top.myrest.myflow.event.ActionWindowHideEvent
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.util.AsyncTasks
import top.myrest.myflow.util.HttpRequests
import top.myrest.myflow.util.singleList

/**
 * 应用关于
 */
class AppAboutActionHandler : ActionRequireArgHandler() {

    /**
     * Empty argument mode: the action runs on its keyword alone, without arguments.
     */
    override val argRequireMode: Pair<ActionArgMode, List<ActionArgType>> = ActionArgMode.emptyArgMode


    override val funcPageResults: List<ActionKeywordFuncPageContentResult>
        get() = getFuncContent().singleList()


    init {
        if (AppInfo.runtimeProps.autoUpdate) {
            // 应用启动时，在搜索框隐藏后，检测应用更新
            EventBus.addSimpleListener(
                listeningEventClass = ActionWindowHideEvent::class.java
            ) {
                // autoUpdate is read again because it may have changed since registration; the
                // UNCHECKED guard makes hides during DOWNLOADING, NO_UPDATE or AWAIT_UPDATE do
                // nothing, while a failed download resets to UNCHECKED so the next hide retries.
                if (AppInfo.runtimeProps.autoUpdate && updateCheckState.get() == AppCheckUpdateState.UNCHECKED) {
                    // The empty callback is used because this background check has no UI to
                    // update.
                    checkUpdate(updateCheckState.get()) { }
                }
            }
        }
    }


    /**
     * One result with score 100 whose callback opens the function page and leaves the window as it
     * is.
     */
    override fun queryArgAction(param: ActionParam): List<ActionResult> {
        return listOf(
            ActionResult(
                actionId = "app.about",
                score = 100,
                title = listOf(
                    // 关于
                    getHighlight(AppInfo.currLanguageBundle.shared.about),
                    getSeparateByBundledLanguage(),
                    // 应用
                    getPlain(AppInfo.currLanguageBundle.shared.app),
                ),
                result = getFuncContent(),
                callbacks = singleCallback(actionMethod = ActionMethod.GOTO_FUNC_PAGE, actionWindowBehavior = ActionWindowBehavior.NOTHING)
            )
        )
    }

    companion object {

        /**
         * 最新版本应用
         */
        internal val latestApp = AtomicReference(null as File?)


        /**
         * 版本更新检测标识
         *
         */
        internal val updateCheckState = AtomicReference(AppCheckUpdateState.UNCHECKED)

        /**
         * 更新应用
         *
         * 通过系统默认的安装器安装应用并关闭当前应用
         */
        internal fun updateApp() {
            // latestApp is always set before the state becomes AWAIT_UPDATE, which is the only
            // state that leads here from checkUpdate.
            val file = latestApp.get()!!
            if (file.exists()) {
                DesktopUtil.open(file)
                // The process ends right after the installer opens, so it can replace the running
                // app; if the file is gone, nothing happens and the state stays AWAIT_UPDATE.
                exitProcess(0)
            }
        }

        /**
         * 检查应用版本更新
         *
         * @param state 检测状态
         * @param updateState 检测状态变化时的回调
         */
        internal fun checkUpdate(
            state: AppCheckUpdateState,
            updateState: (AppCheckUpdateState) -> Unit
        ) {
            // DOWNLOADING and NO_UPDATE fall through with no effect, so NO_UPDATE stops further
            // checks for the rest of the process.
            if (state == AppCheckUpdateState.UNCHECKED) {
                val keySecret = HttpRequests.checkUpdate()
                if (keySecret.isNotBlank()) {
                    // The cache file name is the text after the last '=' with leading slashes
                    // removed, e.g. "a=/b/c" splits into ["a", "/b/c"] and gives "b/c".
                    val key = keySecret.split('=').last().trimStart('/')
                    val file = FileUtil.file(AppInfo.tempDir, key)
                    // A second copy in the system temp directory restores the app temp cache when
                    // only that copy is present.
                    val backFile = FileUtil.file(FileUtil.getTmpDir(), key)
                    if (!file.exists() && backFile.exists()) {
                        // 从系统默认临时目录复制
                        FileUtil.copy(backFile, file, true)
                    }
                    if (file.exists()) {
                        // 存在，说明缓存过此次更新
                        latestApp.set(file)
                        updateCheckState.set(AppCheckUpdateState.AWAIT_UPDATE)
                        updateState(AppCheckUpdateState.AWAIT_UPDATE)
                    } else {
                        // 下载并缓存
                        updateCheckState.set(AppCheckUpdateState.DOWNLOADING)
                        updateState(AppCheckUpdateState.DOWNLOADING)
                        AsyncTasks.execute {
                            // Each header becomes a query pair, e.g. headers {a=1, b=2} give
                            // "&a=1&b=2".
                            val params = HttpRequests.getHeaders().entries.joinToString("") { "&${it.key}=${it.value}" }
                            val url = "${HttpRequests.host}/app/download${keySecret}$params"
                            try {
                                // This runs on the AsyncTasks thread, so the callbacks below are
                                // also called from that thread.
                                val downloadFile = HttpUtil.downloadFileFromUrl(url, file)
                                latestApp.set(downloadFile)
                                FileUtil.copy(downloadFile, backFile, true)
                                updateCheckState.set(AppCheckUpdateState.AWAIT_UPDATE)
                                updateState(AppCheckUpdateState.AWAIT_UPDATE)
                            } catch (e: Exception) {
                                // a partial download must not count as a cached update next time
                                FileUtil.del(file)
                                // Going back to UNCHECKED lets a later click or window hide retry
                                // the download.
                                updateCheckState.set(AppCheckUpdateState.UNCHECKED)
                                updateState(AppCheckUpdateState.UNCHECKED)
                            }
                        }
                    }
                } else {
                    updateCheckState.set(AppCheckUpdateState.NO_UPDATE)
                    updateState(AppCheckUpdateState.NO_UPDATE)
                }
            } else if (state == AppCheckUpdateState.AWAIT_UPDATE) {
                updateApp()
            }
        }
    }

}
