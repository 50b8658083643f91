package unnamed

import android.database.sqlite.SQLiteException
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.Toolbar

/**
 * Mode 0 steps the list auto-scroll, 1 clears the popup hover state, 2 runs a Room invalidation
 * check, and anything else shows the toolbar overflow.
 */
class TaskRunnable(@JvmField val mode: Int, @JvmField val task: Any?) : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                val helper = task as ListAutoScroller
                val target = helper.target
                val scroller = helper.scroller
                if (helper.animating) {
                    // On the first frame after a start, the ramp clock restarts so that elapsed
                    // time begins at zero; a stopTime of -1 means no stop is scheduled yet.
                    if (helper.needsReset) {
                        helper.needsReset = false
                        val now = AnimationUtils.currentAnimationTimeMillis()
                        scroller.startTime = now
                        scroller.stopTime = -1L
                        scroller.deltaTime = now
                        scroller.stopValue = 0.5f
                    }
                    // && binds tighter than ||, so this stops once the ramp-down after stopTime
                    // has passed, or whenever the helper no longer wants to animate.
                    if (scroller.stopTime > 0L &&
                        AnimationUtils.currentAnimationTimeMillis() > scroller.stopTime + scroller.effectiveRampDown ||
                        !helper.shouldAnimate()
                    ) {
                        helper.animating = false
                    } else {
                        if (helper.needsCancel) {
                            helper.needsCancel = false
                            val uptimeMillis = SystemClock.uptimeMillis()
                            // A synthetic cancel ends any touch gesture still in progress on the
                            // target before scrolling takes over.
                            val event = MotionEvent.obtain(
                                uptimeMillis, uptimeMillis, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0
                            )
                            target.onTouchEvent(event)
                            event.recycle()
                        }
                        if (scroller.deltaTime != 0L) {
                            val currentTime = AnimationUtils.currentAnimationTimeMillis()
                            val value = scroller.valueAt(currentTime)
                            val elapsed = currentTime - scroller.deltaTime
                            scroller.deltaTime = currentTime
                            // Eases the ramp value before scaling it by the target velocity.
                            val deltaY = (elapsed * (value * 4.0f + -4.0f * value * value) * scroller.targetVelocityY).toInt()
                            // The factor 4v(1-v) peaks at 1 when v is 0.5, so 16 ms at velocity 2
                            // scrolls 32 px; at v of 0 or 1 nothing moves.
                            helper.listView.scrollListBy(deltaY)
                            // Reposts itself every animation frame until the stop condition above
                            // clears animating.
                            target.postOnAnimation(this)
                        } else {
                            Failures.raise("Cannot compute scroll delta before calling start()")
                        }
                    }
                }
            }
            1 -> {
                val list = task as PopupListView
                list.hoverResolver = null
                list.drawableStateChanged()
            }
            2 -> {
                val tracker = task as TableInvalidationTracker
                // The close lock keeps the database from closing while the log is read.
                val lock = tracker.database.`getCloseLock$room_runtime_release`()
                lock.lock()
                val set: Set<Int> = try {
                    if (!tracker.ensureReady()) {
                        return
                    }
                    // The pending flag is cleared atomically, so each refresh request is consumed
                    // by one run only.
                    if (!tracker.refreshPending.compareAndSet(true, false)) {
                        return
                    }
                    // The flag is already cleared at this point, so a refresh that lands during an
                    // open transaction is dropped.
                    if (tracker.database.inTransaction()) {
                        return
                    }
                    val db = (tracker.database.openHelper as SqliteOpenHelperImpl).writableDatabase()
                    // The log read and its cleanup share one transaction, so they commit together.
                    db.beginTransactionNonExclusive()
                    val ids: Set<Int>
                    try {
                        ids = queryInvalidatedTables()
                        db.setTransactionSuccessful()
                    } finally {
                        db.endTransaction()
                    }
                    ids
                } catch (e: IllegalStateException) {
                    Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", e)
                    emptySet()
                } catch (e: SQLiteException) {
                    Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", e)
                    emptySet()
                } finally {
                    lock.unlock()
                }

                if (!set.isEmpty()) {
                    // Observers are notified after the close lock has been released.
                    synchronized(tracker.observers) {
                        for (entry in tracker.observers) {
                            ((entry as Map.Entry<*, *>).value as ObserverEntry).notifyInvalidated(set)
                        }
                    }
                }
            }
            else -> {
                val menuView = (task as Toolbar).d
                if (menuView != null) {
                    val presenter = menuView.w
                    presenter?.showOverflow()
                }
            }
        }
    }

    /**
     * Collects column 0 of the flagged rows and runs the cleanup only when some were found. Call
     * this inside the transaction opened in mode 2.
     */
    fun queryInvalidatedTables(): Set<Int> {
        val tracker = task as TableInvalidationTracker
        val invalidated = buildSet {
            tracker.database.query(
                SqlQuery("SELECT * FROM room_table_modification_log WHERE invalidated = 1;", 10, null)
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    add(cursor.getInt(0))
                }
            }
        }

        if (invalidated.isNotEmpty()) {
            checkNotNull(tracker.cleanupStatement)
            val statement = tracker.cleanupStatement
            requireNotNull(statement)
            statement.execute()
        }

        return invalidated
    }
}
