/*
 * Re-runs a query per Unit signal and forwards each result, keeping the observer registered only
 * while looping.
 */
package unnamed

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import kotlinx.coroutines.channels.Channel
import java.util.concurrent.Callable

/**
 * 注册 InvalidationTracker 观察者；每从 observerChannel 收到一次信号，就重新执行查询并把结果送入 resultChannel。
 * 无论正常结束还是出错，最后都会移除观察者。
 */
internal suspend fun <R> observeInvalidations(
    db: RoomDatabase,
    observer: InvalidationTracker.Observer,
    observerChannel: Channel<Unit>,
    callable: Callable<R>,
    resultChannel: Channel<R>,
) {
    db.invalidationTracker.addObserver(observer)
    try {
        // Ends only when observerChannel closes; a full resultChannel makes send suspend.
        for (signal in observerChannel) {
            val result = callable.call()
            resultChannel.send(result)
        }
    } finally {
        // Also runs on cancellation or when the query throws.
        db.invalidationTracker.removeObserver(observer)
    }
}
