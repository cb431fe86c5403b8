/*
 * Registers the app's listeners on the event bus on top of the base configuration, after the base
 * init has run. Each of the three local handlers first returns early, with a log line, when the
 * user is not activated. Each then drives the action window through Composes.actionWindowProvider,
 * which may be null and is null-checked at every use. On exit the scheduler executor is shut down.
 */
package top.myrest.myflow.event

import javax.swing.SwingUtilities
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import top.myrest.myflow.AppInfo
import top.myrest.myflow.account.UserInfos
import top.myrest.myflow.action.ActionKeywordSuggestionResult
import top.myrest.myflow.action.ActionResultWeightRepo
import top.myrest.myflow.api.image.OpenSystemImageEditor
import top.myrest.myflow.api.screen.ScreenshotDispatcher
import top.myrest.myflow.component.Composes
import top.myrest.myflow.data.DataSyncs
import top.myrest.myflow.util.activeActionWindow

class AppEventConfigure : top.myrest.myflow.baseimpl.event.AppEventConfigure() {
    private val log: Logger = LoggerFactory.getLogger(AppEventConfigure::class.java)

    override fun configSchedulerEvent() {
        super.configSchedulerEvent()
        // shutdown refuses new tasks but lets submitted ones finish, and it runs only once the
        // before-exit event fires.
        EventBus.addSimpleListener(AppBeforeExitEvent::class.java) {
            scheduleExecutor.shutdown();
            log.info("shutdown scheduler thread executor");
        }
    }

    override fun init() {
        super.init()
        listenActionWindow()
        listenFileChooser()
        listenShouldSuggest()
        ScreenshotDispatcher.listen()
        ClipboardChangedDetector.listen()
        MouseCornerEventDetector.listen()
        OpenSystemImageEditor.listen()
        HotkeyTrigger.listenKeyEvent()
        PinnedKeywordSwitcher.listen()
        MouseLongClickEventDetector.listen()
        DataSyncs.listen()
        // The weight lookup for the built-in id waits until the app has started instead of running
        // during init.
        EventBus.addSimpleListener(AppStartedEvent::class.java) {
            ActionResultWeightRepo.getBy("top.myrest.myflow.builtin")
        }
    }

    /**
     * 监听推荐操作关键词事件
     */
    private fun listenShouldSuggest() {
        EventBus.addListener(ShouldSuggestKeywordEvent::class.java) { _, e ->
            if (!UserInfos.isActivated()) {
                log.info("your license is expired");
                return@addListener;
            }
            val result = e.result
            // The result's title is the fallback text; a keyword-suggestion result with a
            // non-empty suggestion replaces it.
            var newAction = result.getTitleString()
            when (val srcRes = result.result) {
                is ActionKeywordSuggestionResult<*> -> {
                    if (srcRes.suggestion.isNotEmpty()) {
                        newAction = srcRes.suggestion
                    }
                }
            }
            // Empty text leaves the action window untouched, but the execution is still saved
            // below with the argument 0.
            if (newAction.isNotEmpty()) {
                Composes.actionWindowProvider?.setAction(e.pin, newAction, true);
            }
            ActionResultWeightRepo.saveExecuted(result, 0)
        }
    }

    /**
     * 监听文件选择器事件
     */
    private fun listenFileChooser() {
        EventBus.addListener(ShouldOpenFileChooserDialogEvent::class.java, Int.MAX_VALUE) { i, e ->
            if (!UserInfos.isActivated()) {
                log.info("your license is expired");
                return@addListener;
            }
            // A null provider counts as not focused, because null compared with true is unequal.
            if (Composes.actionWindowProvider?.hasFocus() != true){
                return@addListener;
            }
            //事件已被其他监听器消费时不触发
            if (i.consumedCount > 0){
                return@addListener
            }
            //文件选择器不在默认功能关键词时可触发
            val actionWindowProvider = Composes.actionWindowProvider
            val activeKeywordPin = actionWindowProvider?.getActiveKeywordPin(true)
            val scene = activeKeywordPin?.scene
            // Provider, pin or scene may each be null, and any null ends the handler without
            // action.
            if (actionWindowProvider != null && activeKeywordPin != null && scene != null && scene.isNotFuncPage()){
                // The dialog opens later on the Swing event thread, so this listener returns
                // before the user picks; only the first chosen file's absolute path becomes the
                // action text, and a cancel sets nothing.
                SwingUtilities.invokeLater{
                    val file = AppInfo.actionWindow.showFileChooser().firstOrNull()
                    if (file != null) {
                        Composes.actionWindowProvider?.setAction(e.pin, file.absolutePath, true);
                    }
                }
            }
        }
    }

    /**
     * 监听Action窗口显示事件
     */
    private fun listenActionWindow(){
        EventBus.addSimpleListener(ActionWindowShowEvent::class.java, 1){
            if (!UserInfos.isActivated()) {
                log.info("your license is expired");
                return@addSimpleListener;
            }
            activeActionWindow()
        }
    }
}
