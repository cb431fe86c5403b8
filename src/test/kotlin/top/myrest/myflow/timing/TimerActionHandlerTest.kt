package top.myrest.myflow.timing

import cn.hutool.core.date.DateUtil
import cn.hutool.core.io.FileUtil
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.dizitart.no2.Nitrite
import org.junit.jupiter.api.Assumptions.assumeFalse
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.db.MyDb
import top.myrest.myflow.db.NitriteLuceneService
import top.myrest.myflow.enumeration.ActionArgType

class TimerActionHandlerTest {

    companion object {
        /**
         * The repo keeps the database it first sees, so the database stays open for the whole run.
         */
        @JvmStatic
        @BeforeAll
        fun openDb() {
            if (MyDb.idb?.isClosed != false) {
                val dir = Files.createTempDirectory("timer-test")
                Runtime.getRuntime().addShutdownHook(Thread { FileUtil.del(dir.toFile()) })
                MyDb.db = Nitrite.builder()
                    .textIndexingService(NitriteLuceneService(dir.toString()))
                    .filePath(dir.resolve("my.db").toString())
                    .openOrCreate()
            }
        }
    }

    private val handler = TimerActionHandler()

    private fun query(vararg args: String) =
        handler.queryAction(ActionParam("timer", args.map { ActionParam.Arg(it, ActionArgType.STRING) }, args.joinToString(" ")))

    private fun assumeRepoOpen() =
        assumeFalse(TimingCountRepo.getObjectRepository().isClosed, "the repo was opened on a database closed by another test")

    @Test
    fun `start gives a stopwatch and an unnamed countdown cannot be saved`() {
        assertEquals("timing", query("start").single().actionId)
        assumeRepoOpen()
        assertTrue(query("2030-01-01").single().callbacks.isEmpty())
        assertTrue(query("no-such-formula").isEmpty())
    }

    @Test
    fun `a named countdown is saved, listed by its name and deleted`() {
        assumeRepoOpen()
        val endAt = DateUtil.parse("2030-01-01", "yyyy-MM-dd").time
        val save = query("Lunch", "2030-01-01").single().callbacks.single()
        assertEquals("Lunch:$endAt", save.result)
        save.actionCallback!!.invoke(save.result)

        val saved = query("lunch").single()
        val delete = saved.callbacks.single()
        assertEquals("Lunch", delete.result)
        delete.actionCallback!!.invoke(delete.result)
        assertTrue(query("lunch").isEmpty())
    }
}
