package app.chat2

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object TaskExecutor {
    lateinit var worker: ThreadPoolExecutor

    init {
        val threadCount =
            if (Runtime.getRuntime().availableProcessors() >= 8) 2 else 1
        // One or two core threads; once two tasks are queued, extra threads start and end after 60
        // s idle.
        worker = ThreadPoolExecutor(threadCount,
            Integer.MAX_VALUE,
            60L, TimeUnit.SECONDS,
            LinkedBlockingQueue<Runnable>(2)
        )
    }

    // 方法名称：执行线程池
    fun execute(runnable: Runnable){
        worker.execute(runnable)
    }
}
