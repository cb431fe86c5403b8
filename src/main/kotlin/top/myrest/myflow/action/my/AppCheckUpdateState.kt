package top.myrest.myflow.action.my

/**
 * 应用更新检测状态
 */
enum class AppCheckUpdateState {

    /**
     * 未检测
     */
    UNCHECKED,

    /**
     * 无更新
     */
    NO_UPDATE,

    /**
     * 下载中
     */
    DOWNLOADING,

    /**
     * 待更新
     */
    AWAIT_UPDATE

}
