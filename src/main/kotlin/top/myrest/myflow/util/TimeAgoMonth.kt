/*
 * Produces a minus sign followed by the date one month before now, in hutool's yyyyMMdd pattern,
 * computed on each call.
 */
package top.myrest.myflow.util

import cn.hutool.core.date.DatePattern
import cn.hutool.core.date.DateUtil
import java.util.Date

/**
 * "-" 加一个月前的日期
 */
internal object TimeAgoMonth : Function0<String> {

    override fun invoke(): String {
        return "-" + DatePattern.PURE_DATE_FORMAT.format(DateUtil.offsetMonth(Date(), -1))
    }
}
